/*
 * Logs the size of the collected airing map and passes it to the callback; last24HBuzz creates one
 * as the completion runnable of its SerialOperationsHelper.
 */
package com.velnemex.telestar.model;

import android.util.Log;

import java.util.Map;

class ResultReporter implements Runnable{
	final Callbacks.AiringMapCallback callback;
	final Map result;
	
	ResultReporter(Callbacks.AiringMapCallback callback, Map result) {
		this.callback = callback;
		this.result = result;
		
	}

	@Override
	public void run() {
		Log.d("TVProgramAiringExtended", "::buzz24h:result has "+result.size()+" elements");
		callback.run(result);
	}
}

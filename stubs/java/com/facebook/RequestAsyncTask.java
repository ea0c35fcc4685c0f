/*
 * Stand-in for the Facebook SDK's RequestAsyncTask (Graph requests, see Request): runs the
 * request off the main thread and hands the response to its callback on the main thread.
 */
package com.facebook;

import android.os.AsyncTask;

public class RequestAsyncTask extends AsyncTask<Void, Void, Response> {
	private final Request mRequest;

	public RequestAsyncTask(Request request) {
		mRequest = request;
	}

	@Override
	protected Response doInBackground(Void... params) {
		return mRequest.executeAndWait();
	}

	@Override
	protected void onPostExecute(Response response) {
		if (mRequest.getCallback() != null) {
			mRequest.getCallback().onCompleted(response);
		}
	}
}

/*
 * Looks up the airing on one channel at a given start time and stores it in a map shared with
 * other fetchers, with the airing as key and its buzz as value. The map write is wrapped in a
 * runnable and passed to helper.rejoin instead of running inside the lookup callback.
 */
package com.velnemex.telestar.model;

import com.velnemex.util.SerialOperationsHelper;

import java.util.Map;

class AiringFetcher implements Runnable{
	final TVHttpClient.ResponseListener owner;
	final TVChannel channel;
	final long start;
	final SerialOperationsHelper helper;
	final Map result;
	final int buzz;
	
	AiringFetcher(TVHttpClient.ResponseListener owner,
			final TVChannel channel,
			final long start,
			final SerialOperationsHelper helper,
			final Map result,
			final int buzz){
		this.owner =owner;
		this.channel = channel;
		this.start = start;
		this.helper = helper;
		this.result = result;
		this.buzz = buzz;
	}
	
	
	@Override
	public void run(){
		TVProgramAiring.airingForChannel(this.channel,
				this.start, new Callbacks.AiringCallback() {

					@Override
					public void run(final TVProgramAiring airing) {
						helper.rejoin(new Runnable() {

							@Override
							public void run() {
								// A lookup that yields null adds nothing, so the map can hold
								// fewer entries than fetchers were dispatched.
								if (airing != null) {
									result.put(airing, buzz);
								}

							}
						});
					}
				});
	}
}

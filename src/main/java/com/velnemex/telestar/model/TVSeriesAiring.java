/*
 * Holds one scheduled airing of a series, namely its channel, raw airtime, season and episode.
 * These are read through opt getters from either a JSON object or a msgpack Dict that use the same
 * keys.
 */
package com.velnemex.telestar.model;

import com.velnemex.util.Dict;

import org.json.JSONObject;

/**
 * TVSeriesAiring is an airing for a TV series
 *
 */
public class TVSeriesAiring {
	public long start;
	public int episode;
	public int season;
	public TVChannel channel;
	
	public TVSeriesAiring(TVChannel channel, JSONObject dict)
	{
		this.channel = channel;
		// airtime is stored as received, for example 93600, with no unit conversion.
		this.start = dict.optLong("airtime");
		this.season = dict.optInt("season");
		this.episode = dict.optInt("episode");
	}

	public TVSeriesAiring(TVChannel channel, Dict dict)
	{
		this.channel = channel;
		this.start = dict.optLong("airtime");
		this.season = dict.optInt("season");
		this.episode = dict.optInt("episode");
	}

	/**
	 * Always answers null; the lineup argument is not used.
	 */
	public void airingsForChannel(TVProgramAiring lineup, final Callbacks.AiringCallback callback) {
		callback.run(null);
	}
	
	@Override
	public String toString()
	{
		// start is narrowed to int for display only.
		return String.format("<TVSeriesAiring channel=%s start=%d season=%d episode=%d>", channel,
				(int)this.start, this.season, this.episode);
	}
	
	/**
	 * Resolves the program airing on this channel at start and passes it straight to the caller's
	 * callback.
	 */
	public void airing(final Callbacks.AiringCallback callback) {
		TVProgramAiring.airingForChannel(channel, start, new Callbacks.AiringCallback(){
			public void run(TVProgramAiring airing) {
				callback.run(airing);
			}
		});
	}
}

/*
 * Extends an airing with a Twitter buzz count and offers static queries that pair airings with
 * buzz values, delivered as maps through callbacks. currentBuzz first gets the airing now on each
 * lineup channel, then downloads current buzz per channel and joins the two by channel id.
 * last24HBuzz downloads the buzzing airings of the last day and resolves each one with an
 * AiringFetcher under a SerialOperationsHelper. In currentBuzz and last24HBuzz, a null response or
 * a JSON or cast error gives the callback null.
 */
package com.velnemex.telestar.model;

import android.util.Log;
import android.util.SparseIntArray;

import com.android.volley.Cache;
import com.velnemex.telestar.util.TimeHelper;
import com.velnemex.util.SerialOperationsHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.msgpack.type.ArrayValue;

public class TVProgramAiringExtended extends TVProgramAiring {
	private static final String TAG = "TVProgramAiringExtended";

	/**
	 * Raw count that getBuzzTwitterString turns into a short label.
	 */
	public int buzz_twitter;

	public TVProgramAiringExtended(TVChannel aChannel, long aStart,
			ArrayValue packed) {
		super(aChannel, aStart, packed);
	}

	public TVProgramAiringExtended(TVProgramAiring anAiringDict) {
		super(anAiringDict);
	}

	// --------------------------------------  Public

	public static void currentBuzz(final TVChannelLineup lineup, final Callbacks.AiringMapCallback callback) {
		final TVChannelLineup lineupLocal = lineup;
		// The current airings are fetched first so the buzz response can be joined against them
		// inside parse.
		TVProgramAiring.airingsForChannelLineup(lineupLocal,
				TimeHelper.now(), new Callbacks.AiringForChannelCallback() {

					@Override
					public void run(final Map<TVChannel, TVProgramAiring> airings) {
						final String url = String.format(
								"%s/buzz/airings/now", TVHttpClient.API_BASE);

						TVHttpClient.getInstance().download(url,

								new TVHttpClient.ResponseListener() {

									@Override
									public void onResponse(Object result) {
										if (result != null) {
											try {
												callback.run(parse((JSONObject) result));
											} catch (JSONException e) {
												e.printStackTrace();
												callback.run(null);
											} catch (ClassCastException e) {
												e.printStackTrace();
												// Drops the cached response for this URL so the same
												// cast failure is not replayed from the cache.
												Cache cache = TVHttpClient
														.getInstance()
														.getVolleyRequestQueue()
														.getCache();
												cache.remove(TVHttpClient.API_HOST
														+ url);

												callback.run(null);
											}

										} else {
											callback.run(null);
										}

									}

									private Map<TVProgramAiring, Integer> parse(
											JSONObject myJSONObject)
											throws JSONException {
										JSONArray array = myJSONObject
												.getJSONArray("results");

										// prepare buzz values
										SparseIntArray buzz = new SparseIntArray();
										for (int i = 0; i < array.length(); i++) {
											JSONObject buzzingAiring = array
													.getJSONObject(i);
											buzz.put(buzzingAiring
													.getInt("channel"),
													buzzingAiring
															.getInt("buzz"));
										}

										// prepare the result
										Map<TVProgramAiring, Integer> result = new LinkedHashMap<TVProgramAiring, Integer>(
												airings.size());
										// Every airing with a non-null channel gets an entry, and
										// channels missing from the results get 0; for example
										// results [{channel:5, buzz:12}] with airings on channels
										// 5 and 7 give {airing5:12, airing7:0}.
										for (Map.Entry<TVChannel, TVProgramAiring> e : airings
												.entrySet()) {
											if (e.getKey() != null) {
												int channelId = e.getKey().channelId;
												int programBuzz = buzz.get(
														channelId, 0);
												result.put(e.getValue(),
														programBuzz);
											}
										}
										return result;
									}
								});

					}
				});
	}


	public static void last24HBuzz(final TVChannelLineup lineup, final Callbacks.AiringMapCallback callback) {

		// prepare request

		final String url = String.format(
				"%s/buzz/airings/last24h",
				TVHttpClient.API_BASE );

		// start request
		TVHttpClient.getInstance().download(url,

				new TVHttpClient.ResponseListener() {

					@Override
					public void onResponse(Object result) {
						if (result != null) {
							try {
								parse_and_run((JSONObject) result);
							} catch (JSONException e) {
								e.printStackTrace();
								callback.run(null);
							} catch (ClassCastException e) {
								e.printStackTrace();
								Cache cache = TVHttpClient.getInstance()
										.getVolleyRequestQueue().getCache();
								cache.remove(TVHttpClient.API_HOST + url);

								callback.run(null);
							}

						} else {
							callback.run(null);
						}

					}

					private void parse_and_run(JSONObject result) throws JSONException {
						// Each airing is looked up on its channel of the lineup; the map goes to the
						// callback once every lookup has rejoined.
						JSONArray array = result.getJSONArray("results");
						// Keeps only result entries whose channel the lineup resolves; the fetcher
						// count below is based on this filtered list.
						List<JSONObject> onLineup = new ArrayList<JSONObject>();
						for (int i = 0; i < array.length(); i++)
							if (lineup.channelForId(array.getJSONObject(i).getInt("channel")) != null)
								onLineup.add(array.getJSONObject(i));
						Map<TVProgramAiring, Integer> airings = new LinkedHashMap<TVProgramAiring, Integer>();
						// With nothing to fetch, the empty map is passed on directly and no helper
						// is created.
						if (onLineup.isEmpty()) {
							callback.run(airings);
							return;
						}
						// The operation count equals the number of fetchers dispatched below, and
						// ResultReporter is the completion runnable that passes the shared map to
						// the callback.
						SerialOperationsHelper helper = new SerialOperationsHelper("last24HBuzz", onLineup.size(), new ResultReporter(callback, airings));
						for (JSONObject b : onLineup)
							helper.dispatch(new AiringFetcher(this, lineup.channelForId(b.getInt("channel")), b.getLong("start"), helper, airings, b.getInt("buzz")));
					}

				});

	}
	
	public static void buzzAt(final TVChannelLineup lineup,
			long time, final Callbacks.AiringMapCallback callback) {
		TVProgramAiring.airingsForChannelLineup(lineup, time,
				new Callbacks.AiringForChannelCallback() {

					@Override
					public void run(Map<TVChannel, TVProgramAiring> airings) {

						// fake buzzes :

						Map<TVProgramAiring, Integer> randomBuzz = new LinkedHashMap<TVProgramAiring, Integer>();
						Random r = new Random();
						for (Map.Entry<TVChannel, TVProgramAiring> entry : airings
								.entrySet()) {
							TVProgramAiring airing = entry.getValue();
							TVChannel key = entry.getKey();
							if (airing.channel.zapCode % 2 == 1
									&& r.nextInt(2) == 0) {
								int fakeBuzz = r.nextInt() % 70;
								randomBuzz.put(airing, fakeBuzz * fakeBuzz
										+ r.nextInt() % 250);
							} else {
								randomBuzz.put(airing, 0);
							}

						}
						Log.e(TAG, "::buzzAt:TODO: non test\ufffd");
						callback.run(randomBuzz);
					}
				});
	}

	/**
	 * Collects three maps in a fixed order: current buzz, then the next airing on each channel,
	 * then buzzAt for tonight; the callback gets the list only after the last step, and a null
	 * from currentBuzz is added as null.
	 */
	public static void buzzSelection(final TVChannelLineupExtended lineup, final Callbacks.AiringMapListCallback callback) {
		Log.e(TAG, "::buzzSelection: non test\u00e9");
		final List<Map<TVProgramAiring, Integer>> all = new ArrayList<Map<TVProgramAiring, Integer>>();

		currentBuzz(lineup, new Callbacks.AiringMapCallback() {

			@Override
			public void run(Map<TVProgramAiring, Integer> dictionary) {
				all.add(dictionary);
				TVProgramAiring.nextAiringForChannelLineup(lineup,
						TimeHelper.now(),
						new Callbacks.AiringForChannelCallback() {

							@Override
							public void run(
									Map<TVChannel, TVProgramAiring> airings) {

								// fake buzzes :

								Map<TVProgramAiring, Integer> randomBuzz = new LinkedHashMap<TVProgramAiring, Integer>();
								Random r = new Random();
								for (TVProgramAiring airing : airings.values()) {
									if (airing.channel.zapCode % 2 == 1
											&& r.nextInt(2) == 0) {
										int fakeBuzz = r.nextInt() % 70;
										randomBuzz.put(airing, fakeBuzz
												* fakeBuzz + r.nextInt() % 250);
									} else {
										randomBuzz.put(airing, 0);
									}

								}
								all.add(randomBuzz);

								buzzAt(lineup, TimeHelper.tonight(),
										new Callbacks.AiringMapCallback() {

											@Override
											public void run(
													Map<TVProgramAiring, Integer> dictionary) {
												all.add(dictionary);

												callback.run(all);
											}
										});
							}
						});
			}
		});
	}

	public CharSequence getBuzzTwitterString() {

		// For example 999 gives "999", 1500 gives "1.5k" and 2500000 gives "2.5M"; 100000 goes to
		// the M branch as "0.1M", and the decimal separator follows the default locale.
		if (this.buzz_twitter < 1000) {
			return "" + this.buzz_twitter;
		} else if (this.buzz_twitter < 100000) {
			return  String.format("%.1fk", this.buzz_twitter / 1000f);
		} else {
			return  String.format("%.1fM", this.buzz_twitter / 1000000f);
		}

	}

}

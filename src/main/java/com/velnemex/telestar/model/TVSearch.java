/*
 * Runs a keyword search against a lineup and turns the JSON answer into lists of channels, airings
 * and series. After the download, the response is split into three separately parsed sections.
 * These are dispatched on a SerialOperationsHelper created with a count of 3, whose completion
 * runnable may sort the airings by start time and then hands the Result to the callback. Series
 * ids are resolved asynchronously through TVSeries.selectSerie on a second helper sized to the
 * number of series. Its completion rejoins the outer helper once. The callback receives null when
 * the download or the top-level parse fails, while a failing section is only logged and leaves its
 * list partly filled.
 */
package com.velnemex.telestar.model;

import android.util.Log;

import com.velnemex.util.SerialOperationsHelper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TVSearch {
    private static final String TAG = "TVSearch";

    /**
     * Each section runnable writes only its own list.
     */
    public static class Result {
        public List<TVChannel> channels = new ArrayList<TVChannel>();
        public List<TVProgramAiring> airings = new ArrayList<TVProgramAiring>();
        public List<TVSeries> series = new ArrayList<TVSeries>();
    }

    private static String CHANNELS = "channels";
    private static String AIRINGS = "airings";
    private static String SERIES = "tvseries";

    public static void results(String keywords, final TVChannelLineup lineup, final Callbacks.SearchCallback callback) {
        // Collapse runs of spaces, then encode (spaces become '+')
        String kw = URLEncoder.encode(keywords.replaceAll("( )+", " "));
        final String url = String.format("%s/lineups/%s/search.json?q=%s", TVHttpClient.API_BASE, lineup.name, kw);
        TVHttpClient.getInstance().download(url, new TVHttpClient.ResponseListener() {
            @Override
            public void onResponse(Object result) {
                // result is null when the download failed, and the callback then gets null instead
                // of a partial Result.
                if (result != null) {
                    try {
                        parse_and_run((JSONObject) result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.run(null);
                    } catch (ClassCastException e) {
                        // A response that is not a JSONObject has its cache entry removed, keyed
                        // by API_HOST plus the URL, so the next identical search downloads it
                        // again.
                        e.printStackTrace();
                        TVHttpClient.getInstance().getVolleyRequestQueue().getCache().remove(TVHttpClient.API_HOST + url);
                        callback.run(null);
                    }
                } else {
                    callback.run(null);
                }
            }

            private void parse_and_run(final JSONObject searchObject) throws JSONException {
                final Result result = new Result();
                // The count of 3 matches the three sections dispatched below, each of which ends
                // by rejoining this helper.
                final SerialOperationsHelper serial = new SerialOperationsHelper("TVSearch", 3, new Runnable() {
                    @Override
                    public void run() {
                        // Airings are sorted by ascending start only when the app config asks for
                        // it; otherwise they keep the server's order.
                        if (TVAppConfig.getInstance().shouldSortSearchResultsByTime()) {
                            Collections.sort(result.airings, new Comparator<TVProgramAiring>() {

                                @Override
                                public int compare(TVProgramAiring t1, TVProgramAiring t2) {
                                    return (int) (t1.start - t2.start);
                                }

                            });
                        }
                        callback.run(result);
                    }
                });

                serial.dispatch(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONArray channelsIds = searchObject.getJSONArray(CHANNELS);
                            // Channels are resolved through the lineup in response order. A bad
                            // entry stops the loop but keeps the channels already added.
                            for (int i = 0; i < channelsIds.length(); ++i) {
                                int ch_id = channelsIds.getInt(i);
                                TVChannel ch = lineup.channelForId(ch_id);
                                result.channels.add(ch);
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "::search:results:" + CHANNELS + ":run:ERROR" + e.getMessage());
                        }
                        serial.rejoin(null);
                    }
                });

                serial.dispatch(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONArray airingsDicts = searchObject.getJSONArray(AIRINGS);
                            for (int i = 0; i < airingsDicts.length(); ++i) {
                                JSONObject t = airingsDicts.getJSONObject(i);
                                int ch_id = t.getInt("channel");
                                TVChannel ch = lineup.channelForId(ch_id);
                                // Each airing is built from its channel, its start time and the
                                // packed array as the server sent it.
                                long start = t.getLong("start");
                                JSONArray packed = t.getJSONArray("packed");
                                TVProgramAiring a = new TVProgramAiring(ch, start, packed);
                                result.airings.add(a);
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "::search:results:" + AIRINGS + ":run:ERROR" + e.getMessage());
                        }
                        serial.rejoin(null);
                    }
                });

                serial.dispatch(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONArray seriesDicts = searchObject.getJSONArray(SERIES);
                            // With no series there is no nested helper to rejoin the outer one, so
                            // this section rejoins it directly.
                            if (seriesDicts.length() > 0) {
                                // Sized to the series count. Each answered series rejoins it once,
                                // and its completion rejoins the outer helper for the whole series
                                // section.
                                final SerialOperationsHelper serialSeries = new SerialOperationsHelper("TVSerach-tvseries",
                                        seriesDicts.length(), new Runnable() {
                                    @Override
                                    public void run() {
                                        serial.rejoin(null);
                                    }
                                });
                                for (int i = 0; i < seriesDicts.length(); ++i) {
                                    // Copied into a final local so the dispatched runnable
                                    // captures this iteration's id.
                                    final int series_id = seriesDicts.getJSONObject(i).getInt("id");
                                    serialSeries.dispatch(new Runnable() {
                                        @Override
                                        public void run() {
                                            TVSeries.selectSerie(series_id, new Callbacks.SerieCallback() {
                                                // selectSerie answers twice for a cached series
                                                boolean answered;
                                                @Override
                                                public void run(TVSeries t) {
                                                    // The flag belongs to each callback object, so each
                                                    // series adds itself and rejoins at most once.
                                                    if (answered) return;
                                                    answered = true;
                                                    result.series.add(t);
                                                    serialSeries.rejoin(null);
                                                }
                                            });
                                        }
                                    });
                                }
                            } else {
                                serial.rejoin(null);
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "::search:results:" + SERIES + ":run:ERROR" + e.getMessage());
                            // Rejoins even on a parse error so the search still completes.
                            serial.rejoin(null);
                        }
                    }
                });
            }
        });
    }
}

/*
 * Downloads the zapping feed as JSON and turns each entry of its videos array into a dated mobile
 * video URL with a map of thumbnails. zappings builds the URL, and its listener casts the response
 * to JSONObject and walks the array. Each entry is built by the constructor, which converts its
 * day through a shared yyyy-MM-dd formatter. An entry that fails is logged and skipped. A missing
 * videos array or a non-JSON response makes the callback receive null.
 */
package com.velnemex.telestar.model;

import android.util.Log;

import com.velnemex.util.JSONObjectExtended;

import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TVZapping {


    private static final String TAG = "TVZapping";
    /**
     * Milliseconds since the epoch at midnight of the day in the default time zone, or 0 when the
     * day failed to parse.
     */
    public long date;
    public URL videoURL;
    /**
     * Keyed by the thumbnail object's own keys. LinkedHashMap keeps them in the order the iterator
     * returned them.
     */
    public Map<String, TVArtwork> thumbnails;

    public String toString() {
        return String.format("<TVZapping date=%d url='%s' thumbnails=%s>",
                date, videoURL, thumbnails);
    }

    public TVZapping(JSONObject dict) {
        // A JSONException stops construction at that step. Fields set before it keep their values,
        // and thumbnails may hold only some of the keys.
        try {
            String day = dict.getString("day");
            this.date = dateFromDay(day);
            JSONObjectExtended eVideo = new JSONObjectExtended(dict.getJSONObject("video"));
            this.videoURL = eVideo.getURL("mobile");

            this.thumbnails = new LinkedHashMap<String, TVArtwork>();
            JSONObject jObject  = dict.getJSONObject("thumbnail");
            JSONObjectExtended jObjectExtended = new JSONObjectExtended(jObject);
            Iterator<?> keys = jObject.keys();

            while( keys.hasNext() ){
                String key = (String)keys.next();
                URL value = jObjectExtended.getURL(key);
                // Each thumbnail URL becomes an artwork with an empty caption.
                this.thumbnails.put(key, TVArtwork.artwork(value.toString(), ""));
            }
        } catch (JSONException e) {
            Log.i(TAG, "::TVZapping:ERROR:" + e.getMessage());
        }
    }

    /**
     * For example, "2014-06-01" parses to local midnight of that day.
     */
    private static DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
    private long dateFromDay(String day) {
        long date = 0;
        try {
            date = formatter.parse(day).getTime();
        } catch (ParseException e) {
            Log.i(TAG, "::dateFromDay:ERROR:day=" + day + ":" + e.getMessage());
        }

        return date;
    }

    public static void zappings(final Callbacks.ZappingsCallback callback) {
        // Unlike the TVSeries requests, this uses a fixed .json path and no API_SUFFIX.
        final String url = String.format("%s/zapping/all.json", TVHttpClient.API_BASE);

        TVHttpClient.ResponseListener listener = new TVHttpClient.ResponseListener() {
            public void onResponse(Object result) {
                if (result != null) {
                    try {
                        List<TVZapping> list = parse((JSONObject) result);
                        callback.run(list);
                    } catch (JSONException e) {
                        Log.e(TAG, "::zappings:onReceiveResult:Error parsing JSON: " + e.toString());
                        callback.run(null);
                    } catch (ClassCastException e) {
                        Log.e(TAG, "::zappings:onReceiveResult:Error parsing JSON: " + e.toString());
                        //Remove cache since the Template aren't the good ones
                        TVHttpClient.getInstance().getVolleyRequestQueue().getCache().remove(TVHttpClient.API_HOST + url);
                        callback.run(null);
                    }
                }
                else {
                    callback.run(null);
                }
            }

            // getJSONArray throws when videos is missing, which the listener reports as null. The
            // constructor handles its own JSONException, so the catch below only fires when an
            // element is not an object.
            private List<TVZapping> parse(JSONObject myJSONObject) throws JSONException {

                List<TVZapping> allZappings = new ArrayList<TVZapping>();

                JSONArray videos = myJSONObject.getJSONArray("videos");
                JSONObject tempObject;
                for (int index = 0; index < videos.length(); index++) {

                    try {
                        tempObject = videos.getJSONObject(index);
                        allZappings.add(new TVZapping(tempObject));
                    } catch (JSONException e) {
                        Log.i(TAG, "::parse:json error:" + e.getMessage());
                    }
                }
                return allZappings;
            }
        };

        TVHttpClient.getInstance().download(url, listener);
    }
}

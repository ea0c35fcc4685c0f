/*
 * Holds the app's remote feature switches and settings: which features and remote-control
 * integrations are enabled, the news feed locations, the artwork host and sizes, and the video
 * formats. config() replaces the shared instance with one holding defaults, downloads a JSON
 * document for the installed app version, copies each recognised section into that instance and
 * hands it to the callback. Sections are parsed in separate try blocks, so a missing or malformed
 * section leaves only its own fields at their defaults. Other code reads the values through
 * getInstance() and the getters, and TVArtwork reads the artwork host and the sorted size list.
 */
package com.velnemex.telestar.model;

import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.os.StrictMode;

import com.velnemex.telestar.TelestarApplication;
import com.velnemex.util.Singleton;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TVAppConfig implements Singleton, Serializable {
    /**
     * Replaced by every config() call, so a reference obtained before that call keeps the older
     * values while getInstance() returns the new one.
     */
    private static TVAppConfig sInstance;
    static private Semaphore sSemaphore = new Semaphore(1);

    /**
     * These initial values are what the getters return until config() succeeds, and for any
     * section the payload lacks. hasLiveMSGPackHandling and ismainScreenListAvailable start as
     * true; the other flags start as false.
     */
    private boolean hasLiveVideoStreamsEnabled = false;
    private boolean hasLiveMSGPackHandling = true;
    private boolean hasSearchEnabled = false;
    private boolean shouldSortSearchResultsByTime = false;
    private boolean shouldReportDetailedNetworkTiming = false;
    private boolean ismainScreenListAvailable = true;
    private boolean isSamsungRemoteActive = false;
    private boolean isLGRemoteActive = false;
    private boolean isFreeRemoteActive = false;
    private boolean isNumericableRemoteActive = false;
    private boolean isOrangeRemoteActive = false;
    private boolean isCanalsatRemoteActive = false;
    private boolean isSpideoActive = false;
    private boolean isCastActive = false;
    private boolean isReRunsActive = false;
    private boolean isTDFFingerprintActive = false;
    private boolean isInterstitialActive = false;
    /**
     * Stays null until a cdn section is parsed; optString then stores an empty string if the
     * hostname key is missing. TVArtwork prepends it to series and video artwork URLs only when it
     * is non-null.
     */
    private String urlArtwork;
    /**
     * Empty until the news section carries a twitter vip array.
     */
    private ArrayList<String> twitterVIPs;
    /**
     * Filled from the cdn size list and then sorted by ascending width. TVArtwork walks it in that
     * order to pick the nearest size.
     */
    private ArrayList<Point> availableSizeImage;

    /**
     * Seeded with three formats in the constructor; the config payload does not change it.
     */
    private ArrayList<String> availableLiveFormat;
    /**
     * Receives each entry of the news supported-players array, in payload order.
     */
    private ArrayList<String> availableVideoNewsFormat;
    /**
     * Hold the raw news feed values, which are empty strings when the keys are absent. getRssUrl
     * and getJsonUrl fall back to the built-in constants in that case.
     */
    private String rssUrl;
    private String jsonUrl;
    private final String RSS_BASE_URL = "http://www.magazine.example/rss-feed";
    private final String JSON_BASE_URL = "http://www.magazine.example/feed/list/app/(limit)/30";
    /**
     * Not read from the payload, so it stays 2.
     */
    private int startingTime=2;

    /**
     * Creates the lists the parser appends to, so config() never has to null-check them.
     */
    protected TVAppConfig() {
        twitterVIPs = new ArrayList<String>();
        availableSizeImage = new ArrayList<Point>();
        availableLiveFormat = new ArrayList<String>();
        availableVideoNewsFormat = new ArrayList<String>();
        availableLiveFormat.add("hls");
        availableLiveFormat.add("mp4");
        availableLiveFormat.add("dailymotion");
    }

    /**
     * The new default instance is published first, then the download is started. The callback runs
     * from the response listener once parsing ends. If anything throws before the listener is
     * registered, the callback runs at once.
     */
    public static void config(final Callbacks.AppConfigCallback callback) {

        final StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        try {

            // Published before the download, so until the response arrives getInstance() returns
            // this all-defaults object, and no value from an earlier config() survives.
            sInstance = new TVAppConfig();

            PackageInfo pInfo = TelestarApplication.getAppContext().getPackageManager().getPackageInfo(TelestarApplication.getAppContext().getPackageName(), 0);
            String version = pInfo.versionName;
            // The installed versionName is sent with the request. The same path is reused below to
            // find the cached response.
            final String path = TVHttpClient.API_BASE + "/config/android?v=" + version;

            TVHttpClient.getInstance().download(path,
                new TVHttpClient.ResponseListener() {
                    @Override
                    public void onResponse(final Object object) {
                        try {
                            // Throws ClassCastException when the response is not a JSON object,
                            // which jumps to the recovery branch below without reading any
                            // section.
                            JSONObject json = (JSONObject) object;
                            // A null response skips all parsing, so the callback still receives
                            // the instance holding only defaults.
                            if (json != null) {

                                // [SEARCH ] //
                                try {
                                    JSONObject jsonSearch = json.getJSONObject("search");
                                    // getBoolean throws when enabled is missing or not a boolean,
                                    // and that also skips sortResultsByTime. optBoolean instead
                                    // yields false for a missing key.
                                    sInstance.hasSearchEnabled = jsonSearch.getBoolean("enabled");
                                    sInstance.shouldSortSearchResultsByTime = jsonSearch.optBoolean("sortResultsByTime");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // [NEWS] //
                                try {
                                    JSONObject jsonNews = json.getJSONObject("news");

                                    // optString stores an empty string for a missing key, which
                                    // the getters treat like null.
                                    sInstance.rssUrl=jsonNews.optString("rss");

                                    sInstance.jsonUrl=jsonNews.optString("json");

                                    JSONArray availableFormat= jsonNews.optJSONArray("supported-players");
                                    // Each entry is appended as its string form. The list belongs
                                    // to this fresh instance and starts empty, so repeated
                                    // config() calls do not accumulate entries.
                                    if(availableFormat != null && availableFormat.length() > 0) {
                                        for (int i = 0; i < availableFormat.length(); i++) {
                                            String format = availableFormat.get(i).toString();
                                            if (format != null) {
                                                sInstance.availableVideoNewsFormat().add(format);
                                            }
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // [LIVE] //
                                try {
                                    JSONObject jsonSearch = json.getJSONObject("live-channels");
                                    // enabled is assigned before useService is read. A payload
                                    // that has enabled but no useService therefore keeps that
                                    // enabled value and leaves hasLiveMSGPackHandling at its
                                    // default true.
                                    sInstance.hasLiveVideoStreamsEnabled = jsonSearch.getBoolean("enabled");
                                    sInstance.hasLiveMSGPackHandling = jsonSearch.getBoolean("useService");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // [REMOTES] //
                                try {
                                    // Each remote-controls sub-object has its own try, so one
                                    // missing entry does not stop the ones after it. If
                                    // remote-controls itself is missing, all those flags stay
                                    // false.
                                    JSONObject jsonRemotes = json.getJSONObject("remote-controls");

                                    //LG Remote
                                    try {
                                        JSONObject jsonRemotesLG = jsonRemotes.getJSONObject("lg");
                                        sInstance.isLGRemoteActive = jsonRemotesLG.getBoolean("enabled");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    //Samsung Remote
                                    try {
                                        JSONObject jsonRemotesSamsung = jsonRemotes.getJSONObject("samsung");
                                        // optBoolean yields false when enabled is absent, the same
                                        // value a missing sub-object leaves.
                                        sInstance.isSamsungRemoteActive = jsonRemotesSamsung.optBoolean("enabled");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    //Free Remote
                                    try {
                                        JSONObject jsonRemotesFree = jsonRemotes.getJSONObject("free");
                                        sInstance.isFreeRemoteActive = jsonRemotesFree.optBoolean("enabled");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    //Numericable Remote
                                    try {
                                        JSONObject jsonRemotesNumericable = jsonRemotes.getJSONObject("numericable");
                                        sInstance.isNumericableRemoteActive = jsonRemotesNumericable.optBoolean("enabled");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    //Orange Remote
                                    try {
                                        JSONObject jsonRemotesOrange = jsonRemotes.getJSONObject("orange");
                                        sInstance.isOrangeRemoteActive = jsonRemotesOrange.optBoolean("enabled");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    
                                    //CanalSat Remote
                                    try {
                                        JSONObject jsonRemotesCanalsat = jsonRemotes.getJSONObject("canalsat");
                                        sInstance.isCanalsatRemoteActive = jsonRemotesCanalsat.optBoolean("enabled");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                
                                // [PROGRAM] //
                                try {
                                    // Same pattern as remote-controls: each nested object is read
                                    // on its own, and a missing program object leaves all three
                                    // flags false.
                                    JSONObject jsonProgram = json.getJSONObject("program");

                                    try {
                                        JSONObject jsonSpideo = jsonProgram.getJSONObject("spideo");
                                        sInstance.isSpideoActive = jsonSpideo.getBoolean("enabled");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    try {
                                        JSONObject jsonCast = jsonProgram.getJSONObject("cast");
                                        sInstance.isCastActive = jsonCast.optBoolean("enabled");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    try {
                                        JSONObject jsonReRuns = jsonProgram.getJSONObject("reruns");
                                        sInstance.isReRunsActive = jsonReRuns.optBoolean("enabled");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // [ANALYTICS] //
                                try {
                                    JSONObject jsonAnalytics = json.getJSONObject("analytics");
                                    // getBoolean throws when the key is missing, leaving the
                                    // default false.
                                    sInstance.shouldReportDetailedNetworkTiming = jsonAnalytics.getBoolean("detailedNetworkTimings");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // [FINGERPRINT] //
                                try {
                                    JSONObject jsonFingerprint = json.getJSONObject("fingerprint");

                                    try {
                                        JSONObject jsonTDF = jsonFingerprint.getJSONObject("tdf");
                                        sInstance.isTDFFingerprintActive = jsonTDF.optBoolean("enabled");

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // [TWITTER] //
                                try {

                                    // The news object is read a second time here, independently of
                                    // the news block above.
                                    JSONObject jsonNews = json.getJSONObject("news");
                                    try {
                                        JSONObject jsonTwitter = jsonNews.getJSONObject("twitter");
                                        JSONArray jsonArrayVip = jsonTwitter.getJSONArray("vip");
                                        // The list is replaced only after the vip array is found;
                                        // otherwise the empty list from the constructor stays.
                                        sInstance.twitterVIPs = new ArrayList<String>();
                                        for (int i = 0; i < jsonArrayVip.length(); i++) {
                                            sInstance.twitterVIPs.add(jsonArrayVip.getString(i));
                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                //[ARTWORK] //
                                try {
                                    JSONObject jsonArtworkURL = json.getJSONObject("cdn");
                                    // optString gives an empty string when the hostname is
                                    // missing. getJSONArray below throws when the size list is
                                    // missing, so no sizes are added in that case.
                                    sInstance.urlArtwork = jsonArtworkURL.optString("artwork-provider-hostname");
                                    JSONArray jsonArraySize = jsonArtworkURL.getJSONArray("available-program-sizes");

                                    if (jsonArraySize != null && jsonArraySize.length() > 0) {
                                        for (int i = 0; i < jsonArraySize.length(); i++) {
                                            // Each entry is split on x, so 640x360 becomes
                                            // Point(640, 360). An entry without a second part
                                            // raises ArrayIndexOutOfBoundsException and a
                                            // non-numeric one raises NumberFormatException; either
                                            // is skipped and the loop goes on.
                                            String[] size = jsonArraySize.get(i).toString().split("x");
                                            try{
                                                sInstance.availableSizeImage.add(new Point(Integer.parseInt(size[0]), Integer.parseInt(size[1])));
                                            }catch (NumberFormatException nfe){
                                                nfe.printStackTrace();
                                            }catch (ArrayIndexOutOfBoundsException aioobe){
                                                aioobe.printStackTrace();
                                            }

                                        }

                                        if (sInstance.availableSizeImage != null && sInstance.availableSizeImage.size() > 0) {
                                            // Sorted by width only, ascending, so 640x360, 320x180
                                            // becomes 320x180, 640x360. Points of equal width keep
                                            // their payload order, since Collections.sort is
                                            // stable.
                                            Collections.sort(sInstance.availableSizeImage, new Comparator<Point>() {

                                                public int compare(Point o1, Point o2) {
                                                    return o1.x - o2.x;
                                                }
                                            });
                                        }

                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // [ADS] //
                                try {
                                    json.getJSONObject("ads");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // [HOME] //
                                try {
                                    JSONObject jsonHome = json.getJSONObject("home");
                                    JSONObject jsonListMode = jsonHome.getJSONObject("listMode");
                                    // optBoolean yields false when listMode lacks enabled, which
                                    // overrides the default true. A missing home or listMode
                                    // object keeps true.
                                    sInstance.ismainScreenListAvailable = jsonListMode.optBoolean("enabled");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Reached after all sections, with whatever each of them managed to
                            // parse.
                            callback.run(sInstance);
                        } catch (ClassCastException e) {
                            e.printStackTrace();

                            //Bad JSON try to recover it
                            TVHttpClient.getInstance().getVolleyRequestQueue().getCache().remove(TVHttpClient.API_HOST + path);

                            // null tells the caller that no configuration was read from the
                            // response; sInstance still holds defaults.
                            callback.run(null);
                        }
                    }
                });
        } catch (final Throwable t) {
            t.printStackTrace();
            // Failures while building the request, such as the package lookup, land here. The
            // callback still gets sInstance, which holds defaults if it was created above.
            callback.run(sInstance);
        }
    }

    /**
     * Creates a default instance when config() has not run yet, so it never returns null. It does
     * not download anything, and a later config() replaces this instance.
     */
    public static TVAppConfig getInstance() {
        if (sInstance == null) {
            sInstance = new TVAppConfig();
        }

        return sInstance;
    }

    public boolean hasLiveVideoStreamsEnabled() {
        return hasLiveVideoStreamsEnabled;
    }

    public boolean hasLiveMSGPackHandling() {
        return hasLiveMSGPackHandling;
    }

    /**
     * Returns the list itself, not a copy, so changes made by callers affect every reader.
     */
    public ArrayList<String> availableLiveFormat() {
        return availableLiveFormat;
    }

    public ArrayList<String> availableVideoNewsFormat() {
        return availableVideoNewsFormat;
    }

    public boolean hasSearchEnabled() {
        return hasSearchEnabled;
    }

    public boolean shouldSortSearchResultsByTime() {
        return shouldSortSearchResultsByTime;
    }

    public boolean shouldReportDetailedNetworkTiming() {
        return shouldReportDetailedNetworkTiming;
    }

    public boolean isFreeRemoteActive() { return isFreeRemoteActive; }

    public boolean isSamsungRemoteActive() { return isSamsungRemoteActive; }

    public boolean isLGRemoteActive() { return isLGRemoteActive; }

    public boolean isNumericableRemoteActive() { return isNumericableRemoteActive; }

    public boolean isOrangeRemoteActive() { return isOrangeRemoteActive; }

    public boolean isSpideoActive() { return isSpideoActive; }

    public boolean isCastActive() { return isCastActive; }

    public boolean isReRunsActive() { return isReRunsActive; }

    public boolean isTDFFingerprintActive() { return isTDFFingerprintActive; }

    public boolean isInterstitialActive() { return isInterstitialActive; }

    public boolean isMainScreenListAvailable() {
        return ismainScreenListAvailable;
    }

    /**
     * Sorted by ascending width once config() has parsed sizes; empty otherwise.
     */
    public ArrayList<Point> availableSizeImage() {
        return availableSizeImage;
    }

    public boolean isCanalsatRemoteActive() {
        return isCanalsatRemoteActive;
    }

    /**
     * null before a cdn section is parsed, and an empty string when the hostname key is absent.
     */
    public String getUrlArtwork() {
        return urlArtwork;
    }

    public List<String> getTwitterVIPs() {
        return twitterVIPs;
    }

    /**
     * Falls back to RSS_BASE_URL when the payload gave no rss value or an empty one.
     */
    public String getRssUrl() {
        return (rssUrl!=null && !rssUrl.equals(""))?rssUrl:RSS_BASE_URL;
    }

    /**
     * Same fallback as getRssUrl, using JSON_BASE_URL.
     */
    public String getJsonUrl() {
        return (jsonUrl!=null && !jsonUrl.equals(""))?jsonUrl:JSON_BASE_URL;
    }

    public int getStartingTime() {
        return startingTime;
    }
}

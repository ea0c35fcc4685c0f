/*
 * A single shared HTTP client for the app, built on one Volley request queue and an image loader
 * that shares it. The private constructor creates the queue with a 20 MiB disk cache and a custom
 * HurlStack, computing the static USER_AGENT along the way. Every connection reads USER_AGENT and
 * clears Accept-Encoding. download sends an asynchronous GET TVRequest and hands the listener
 * either the parsed response or null after showing an error toast. downloadSync sends the same
 * request but blocks for up to 15 seconds. valueEqualsToString compares msgpack values with plain
 * strings.
 */
package com.velnemex.telestar.model;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Network;
import com.android.volley.NetworkError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.RequestFuture;
import com.velnemex.telestar.R;
import com.velnemex.telestar.TelestarApplication;
import com.velnemex.util.BitmapLruCache;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.apache.http.util.VersionInfo;
import org.msgpack.type.Value;

public class TVHttpClient {

    private static final String TAG = "TVHttpClient";

    /**
     * Created lazily by getInstance; creating it builds and starts the request queue.
     */
    private static TVHttpClient sInstance = null;

    public static String API_HOST = "http://telestar.api.velnemex.com";
    public static String API_BASE = "/api/mobile/v1";
    public static String API_SUFFIX = ".amtv";

    /**
     * Stays null until newRequestQueue runs, and is reset to null if the package lookup fails;
     * while null, connections keep their default User-Agent.
     */
    public static String USER_AGENT = null;

    /**
     * download passes the object parsed by TVRequest, or null when the request failed, so
     * implementations must treat null as failure.
     */
    public static interface ResponseListener {
        public void onResponse(Object response);
    }

    private RequestQueue mVolleyRequestQueue;
    private ImageLoader mVolleyImageLoader;

    /**
     * The first call needs TelestarApplication.getAppContext() to be ready, because the
     * constructor uses it for the cache directory and the bitmap cache.
     */
    public static TVHttpClient getInstance() {
        if (sInstance == null)
            sInstance = new TVHttpClient();
        return sInstance;
    }

    void initWithBaseURL(Uri url) {
    }

    /**
     * The queue must exist before the ImageLoader, since image requests run through the same
     * queue.
     */
    private TVHttpClient() {
        mVolleyRequestQueue = newRequestQueue(TelestarApplication.getAppContext());
        mVolleyImageLoader = new ImageLoader(mVolleyRequestQueue, new BitmapLruCache(TelestarApplication.getAppContext()));
    }

    private class mHurlStack extends HurlStack {

        @Override
        protected HttpURLConnection createConnection(URL url)
                throws IOException {
            HttpURLConnection conn = super.createConnection(url);
            // Setting this header explicitly replaces whatever encoding the connection would
            // request by default, so the server is not asked for a compressed body.
            conn.setRequestProperty("Accept-Encoding", "");

            if (USER_AGENT != null)
                conn.setRequestProperty("User-Agent", USER_AGENT);
            return conn;
        };
    }

    /**
     * Creates a default instance of the worker pool and calls
     * {@link RequestQueue#start()} on it.
     *
     * @param context
     *            A {@link Context} to use for creating the cache dir.
     * @return A started {@link RequestQueue} instance.
     */
    private RequestQueue newRequestQueue(Context context) {

        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            VersionInfo vInfo = VersionInfo.loadVersionInfo("org.apache.http.client", null);

            // For example, versionName 1.2, versionCode 5, HttpClient release 4.5 and Android 4.4
            // give "TeleStarTV/1.2(5) Apache-HttpClient/4.5 Android/4.4". Any part that is missing
            // becomes UNAVAILABLE.
            USER_AGENT = "TeleStarTV/"
                    + (pInfo != null ? pInfo.versionName : "UNAVAILABLE")
                    + "("
                    + (pInfo != null ? pInfo.versionCode : "UNAVAILABLE")
                    + ")"
                    + " Apache-HttpClient/"
                    + (vInfo != null ? vInfo.getRelease() : "UNAVAILABLE")
                    + " Android/" + Build.VERSION.RELEASE;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            USER_AGENT = null;
        }

        // Retrieve a private cache dir.
        File cacheDir = new File(context.getCacheDir(), "volley");
        // Set up the network to use HttpURLConnection as the HTTP client.
        HttpStack stack = new mHurlStack();
        // Sending every request through mHurlStack is what applies the header changes to each
        // connection.
        Network network = new BasicNetwork(stack);
        // Instantiate the RequestQueue with the cache and network.
        RequestQueue queue = new RequestQueue(new DiskBasedCache(cacheDir, 20 * 1024 * 1024), network);

        // The queue is started here, so callers can add requests to it right away.
        queue.start();
        return queue;
    }

    public Request<?> download(final String path, final ResponseListener listener) {
        Request<?> request = new TVRequest(
                Request.Method.GET,
                path,
                null,
                new Response.Listener<Object>() {
                    @Override
                    public void onResponse(Object response) {
                        listener.onResponse(response);
                    }

                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(final VolleyError error) {

                        error.printStackTrace();

                        // Volley calls this callback on the main thread, so the Handler is bound
                        // to the main looper. The toast then runs after this callback returns.
                        Handler mHandler = new Handler();
                        mHandler.post(new Runnable() {
                            public void run() {

                                System.gc();
                                System.gc();
                                System.gc();

                                // Auth and network failures are only logged. Timeouts show the
                                // connectivity-lost message, and parse, server and any other
                                // errors show the internal-error message.
                                if (error instanceof AuthFailureError) {
                                    Log.d(TAG, "AuthFailureError");
                                } else if (error instanceof NetworkError) {
                                    Log.d(TAG, "NetworkError");
                                } else if (error instanceof ParseError) {
                                    Log.d(TAG, "ParseError");
                                    Toast.makeText(TelestarApplication.getAppContext(), R.string.internal_error_message, Toast.LENGTH_LONG).show();
                                } else if (error instanceof ServerError) {
                                    Log.d(TAG, "ServerError");
                                    Toast.makeText(TelestarApplication.getAppContext(), R.string.internal_error_message, Toast.LENGTH_LONG).show();
                                } else if (error instanceof TimeoutError) {
                                    Log.d(TAG, "TimeoutError");
                                    Toast.makeText(TelestarApplication.getAppContext(), R.string.connectivity_lost, Toast.LENGTH_LONG).show();
                                } else {
                                    Log.e(TAG, "else");
                                    Toast.makeText(TelestarApplication.getAppContext(), R.string.internal_error_message, Toast.LENGTH_LONG).show();
                                }
                            }

                        });

                        // This runs before the posted toast, so the caller learns of the failure
                        // first.
                        listener.onResponse(null);
                    }
                }
                );
        // The returned request lets the caller cancel it.
        mVolleyRequestQueue.add(request);
        return request;
    }

    /**
     * Returns null on timeout, error or interruption, because every Throwable is caught. Volley
     * delivers results through the main thread, so a call made on the main thread waits the full
     * 15 seconds.
     */
    public Object downloadSync(final String path) {
        RequestFuture<Object> future = RequestFuture.newFuture();
        TVRequest request = new TVRequest(Request.Method.GET, path, null, future, future);
        // Linking the request lets cancelling the future also cancel the request.
        future.setRequest(request);
        mVolleyRequestQueue.add(request);

        Object response = null;
        try {
            response = future.get(15, TimeUnit.SECONDS); // this will block
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return response;
    }

    public RequestQueue getVolleyRequestQueue() {
        return mVolleyRequestQueue;
    }

    public ImageLoader getVolleyImageLoader() {
        return mVolleyImageLoader;
    }

    /**
     * A null Value matches only a null string. Otherwise the value's text is trimmed and one pair
     * of surrounding quotes is removed before a case-insensitive compare. For example, a value
     * printing as "Movie" (with quotes) becomes Movie and matches "movie".
     */
    public static boolean valueEqualsToString(final Value v, final String s) {
        if (v == null)
            return s == null;

        String str = v.toString().trim();

        if (str.charAt(0) == '\"')
            str = str.substring(1, str.length() - 1);
        return str.equalsIgnoreCase(s);
    }

}

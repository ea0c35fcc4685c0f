/*
 * Groups the ad SDK's network calls: a connectivity check, a receiver that reports connectivity
 * changes, and two AsyncTasks built on one shared GET helper. fetch returns a two-slot array of
 * status code and body. The tasks run it off the main thread and report to their event interfaces
 * in onPostExecute, on the main thread. The static receiver and context are shared state, guarded
 * by the class lock in onStart and onStop.
 */
package com.norvinex.adUnitJAR.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.norvinex.adUnitJAR.sdkimpl.AFAdSDKDownloadEvents;
import com.norvinex.adUnitJAR.sdkimpl.AFAdSDKPrivateDownloadEvents;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Network side of the ad SDK: connectivity, the library's start and the ad-unit download. */
public class AFNetwork {

    /**
     * The context the receiver was registered with, kept so onStop can unregister from the same
     * one.
     */
    private static Context sContext;
    private static BroadcastReceiver sReceiver;

    public static boolean checkInternetConnection(Context context) {
        if (context == null)
            return false;
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Tells the events of each change of connectivity until onStop. */
    public static synchronized void onStart(final Context context, final AFAdSDKPrivateDownloadEvents events) {
        // Unregisters any earlier receiver first, so calling onStart twice does not leave two
        // registered.
        onStop();
        sContext = context;
        sReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Rechecks the active network instead of reading the intent, using the context
                // given to onStart.
                events.onNetworkConnectivityChange(checkInternetConnection(context));
            }
        };
        context.registerReceiver(sReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static synchronized void onStop() {
        if (sReceiver != null)
            sContext.unregisterReceiver(sReceiver);
        sReceiver = null;
    }

    /** GETs the url: the status code and the body. */
    static Object[] fetch(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            int code = connection.getResponseCode();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // Only a 200 answer has its body read; any other code, such as 404, returns with no
            // body text.
            if (code == HttpURLConnection.HTTP_OK) {
                InputStream in = connection.getInputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; )
                    body.write(buffer, 0, n);
                in.close();
            }
            // Decodes the body as UTF-8; the code is boxed as an Integer, which both tasks cast
            // back.
            return new Object[] {code, body.toString("UTF-8")};
        } finally {
            connection.disconnect();
        }
    }

    /** Checks that the ad-unit server answers the url. */
    public static class LibInitAsyncTask extends AsyncTask<String, Void, Exception> {
        private final AFAdSDKPrivateDownloadEvents mEvents;

        public LibInitAsyncTask(AFAdSDKPrivateDownloadEvents events, Context context) {
            mEvents = events;
        }

        @Override
        protected Exception doInBackground(String... urls) {
            try {
                Object[] answer = fetch(urls[0]);
                // Turns a non-200 code into an exception such as "HTTP 503", so the caller sees a
                // single failure path.
                return (Integer) answer[0] == HttpURLConnection.HTTP_OK ? null : new Exception("HTTP " + answer[0]);
            } catch (Exception e) {
                return e;
            }
        }

        @Override
        protected void onPostExecute(Exception failure) {
            if (failure == null)
                mEvents.onLibInitTaskSuccess();
            else
                mEvents.onLibInitTaskFailure(failure);
        }
    }

    /** Downloads the ad unit (JSON). */
    public static class DownloadAdsAsyncTask extends AsyncTask<String, Void, Object[]> {
        private final AFAdSDKDownloadEvents mEvents;

        public DownloadAdsAsyncTask(AFAdSDKDownloadEvents events) {
            mEvents = events;
        }

        @Override
        protected Object[] doInBackground(String... urls) {
            try {
                return fetch(urls[0]);
            } catch (Exception e) {
                // Code -1 with the exception in slot two marks a thrown error, which onPostExecute
                // checks before the status code.
                return new Object[] {-1, e};
            }
        }

        @Override
        protected void onPostExecute(Object[] answer) {
            int code = (Integer) answer[0];
            if (answer[1] instanceof Exception)
                mEvents.onDownloadException((Exception) answer[1]);
            else if (code == HttpURLConnection.HTTP_OK)
                mEvents.onDownloadSuccess((String) answer[1]);
            else
                mEvents.onDownloadFailure(code);
            // Runs after every completed download, passing -1 when an exception was thrown.
            mEvents.onDownloadTaskEnd(code);
        }

        /**
         * Android skips onPostExecute for a cancelled task, so onDownloadTaskEnd is not called for
         * a cancelled download.
         */
        @Override
        protected void onCancelled() {
            mEvents.onDownloadCancelled();
        }
    }
}

/* Stand-in for the analytics SDK's entry point (not served on a reachable registry): hands out trackers that record nothing. */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics sInstance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null)
            sInstance = new GoogleAnalytics();
        return sInstance;
    }

    /** configResId names the tracker's settings file; the stand-in reads none. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}

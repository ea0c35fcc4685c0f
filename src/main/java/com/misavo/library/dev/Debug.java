/*
 * Writes verbose and debug messages to the Android log under one fixed tag.
 */
package com.misavo.library.dev;

import android.util.Log;

/** The video-ad library's log. */
public class Debug {
    private static final String TAG = "misavo";

    public static void v(String msg) {
        Log.v(TAG, msg);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }
}

/*
 * Wraps android.util.Log so that debug, error and warning lines are written only when
 * MNGConstants.DEBUG_MODE is true; otherwise each call does nothing.
 */
package com.soltebex.util;

import android.util.Log;

import com.soltebex.global.MNGConstants;

/**
 * Logs only in debug mode.
 */
public class MNGDebugLog {

    public static void d(String tag, String msg) {
        if (MNGConstants.DEBUG_MODE)
            Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (MNGConstants.DEBUG_MODE)
            Log.e(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (MNGConstants.DEBUG_MODE)
            Log.w(tag, msg);
    }
}

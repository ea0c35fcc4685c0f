package com.norvinex.appbooster.jar;

import android.util.Log;

/** The ad SDK's log: debug, verbose and performance lines only when debug messages are on. */
public class af_Log {
    public static boolean m_logDebugMessages = false;

    public static void d(String tag, String msg) {
        if (m_logDebugMessages)
            Log.d(tag, msg);
    }

    public static void v(String tag, String msg) {
        if (m_logDebugMessages)
            Log.v(tag, msg);
    }

    public static void p(String tag, String msg) {
        if (m_logDebugMessages)
            Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}

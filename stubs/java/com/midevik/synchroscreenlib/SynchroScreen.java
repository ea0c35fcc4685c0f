package com.midevik.synchroscreenlib;

import android.content.Context;

import com.midevik.synchroscreenlib.common.ErrorException;
import com.midevik.synchroscreenlib.utils.ResultListener;

/**
 * Stand-in for the audio-fingerprint engine and its detection server: it can be set up, started
 * and stopped, but hears nothing, so it never reports a result (nor an error, which its caller
 * would answer by starting again at once).
 */
public class SynchroScreen {

    private static SynchroScreen sInstance;
    private ResultListener mListener;
    private boolean mInitialized;
    private boolean mRunning;

    public static synchronized SynchroScreen getInstance() {
        if (sInstance == null)
            sInstance = new SynchroScreen();
        return sInstance;
    }

    public void initWithId(Context context, String customer, String configuration, boolean logs) {
        mInitialized = true;
    }

    public void setOnReturnResult(ResultListener listener) {
        mListener = listener;
    }

    public void start() throws ErrorException {
        if (!mInitialized)
            throw new ErrorException("not initialized", 1);
        mRunning = true;
    }

    public void stop() throws ErrorException {
        mRunning = false;
    }
}

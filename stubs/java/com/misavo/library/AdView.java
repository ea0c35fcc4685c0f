package com.misavo.library;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.misavo.library.events.VPAIDEvent;
import com.misavo.library.events.VPAIDEventListener;

import java.util.HashMap;
import java.util.Map;

import stubs.AdStandIn;

/**
 * Stand-in for the misavo video-ad player: initAd loads a placeholder ad ("AdLoaded"), startAd
 * shows it ("AdImpression") and ends it a second later ("AdStopped"); stopAd ends it at once.
 * With "ima" in stubs.ads.nofill it answers "AdError". Events come on the main thread.
 */
public class AdView extends FrameLayout {

    private final Map<String, VPAIDEventListener> mListeners = new HashMap<String, VPAIDEventListener>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mStopped;

    public AdView(Context context) {
        super(context);
    }

    public void setDebug(boolean debug) {}

    public void addEventListener(String type, VPAIDEventListener listener) {
        mListeners.put(type, listener);
    }

    public void initAd(Map<String, String> parameters) {
        AdStandIn.answer("ima", dispatch("AdLoaded"), dispatch("AdError"));
    }

    public void startAd() {
        addView(AdStandIn.placeholder(getContext()));
        mHandler.post(dispatch("AdImpression"));
        mHandler.postDelayed(new Runnable() {
            public void run() {
                stopAd();
            }
        }, 1000);
    }

    public void stopAd() {
        if (mStopped)
            return;
        mStopped = true;
        mHandler.removeCallbacksAndMessages(null);
        mHandler.post(dispatch("AdStopped"));
    }

    private Runnable dispatch(final String type) {
        return new Runnable() {
            public void run() {
                VPAIDEventListener listener = mListeners.get(type);
                if (listener != null && (!mStopped || type.equals("AdStopped")))
                    listener.onEvent(new VPAIDEvent(type));
            }
        };
    }
}

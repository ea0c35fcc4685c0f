package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import stubs.AdStandIn;

/**
 * Stand-in for Google IMA: plays the loaded ad, a placeholder shown for a second in the ad
 * container, telling its steps to the event listeners.
 */
public class AdsManager {
    private final List<AdEvent.AdEventListener> mEventListeners = new ArrayList<AdEvent.AdEventListener>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final ViewGroup mContainer;

    AdsManager(ViewGroup container) {
        mContainer = container;
    }

    /**
     * Error listeners are dropped here, so no ad error reaches them; IMA's AdsManager reports
     * playback errors to them.
     */
    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {}

    public void removeAdErrorListener(AdErrorEvent.AdErrorListener listener) {}

    public void addAdEventListener(AdEvent.AdEventListener listener) {
        mEventListeners.add(listener);
    }

    public void removeAdEventListener(AdEvent.AdEventListener listener) {
        mEventListeners.remove(listener);
    }

    public void init() {
        post(0, AdEvent.AdEventType.LOADED);
    }

    public void start() {
        if (mContainer != null)
            mContainer.addView(AdStandIn.placeholder(mContainer.getContext()));
        post(0, AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED, AdEvent.AdEventType.STARTED);
        // The ad always completes a fixed 1000 ms after start here, with no quartile events sent.
        post(1000, AdEvent.AdEventType.COMPLETED, AdEvent.AdEventType.CONTENT_RESUME_REQUESTED,
                AdEvent.AdEventType.ALL_ADS_COMPLETED);
    }

    public void destroy() {
        mHandler.removeCallbacksAndMessages(null);
        mEventListeners.clear();
        if (mContainer != null)
            mContainer.removeAllViews();
    }

    private void post(long delay, final AdEvent.AdEventType... types) {
        mHandler.postDelayed(new Runnable() {
            public void run() {
                for (AdEvent.AdEventType type : types)
                    for (AdEvent.AdEventListener listener : new ArrayList<AdEvent.AdEventListener>(mEventListeners))
                        listener.onAdEvent(new AdEvent(type));
            }
        }, delay);
    }
}

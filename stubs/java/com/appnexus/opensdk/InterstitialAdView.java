package com.appnexus.opensdk;

import android.content.Context;

import stubs.AdStandIn;

/**
 * Stand-in for the AppNexus SDK's interstitial: loads or reports no fill; shows the placeholder
 * full screen and, when it closes, clears its implementation (setAdImplementation(null)).
 */
public class InterstitialAdView extends AdView {
    private boolean mReady;

    public InterstitialAdView(Context context) {
        super(context);
    }

    public void setCloseButtonDelay(int delay) {}

    public void loadAd() {
        load(new Runnable() {
            public void run() {
                mReady = true;
            }
        });
    }

    public boolean isReady() {
        return mReady;
    }

    public void show() {
        mReady = false;
        setAdImplementation(new AdActivity.AdActivityImplementation() {});
        AdStandIn.showFullScreen(getContext(), new Runnable() {
            public void run() {
                setAdImplementation(null);
            }
        });
    }

    void setAdImplementation(AdActivity.AdActivityImplementation implementation) {}

    public void destroy() {
        mAdListener = null;
        mReady = false;
    }
}

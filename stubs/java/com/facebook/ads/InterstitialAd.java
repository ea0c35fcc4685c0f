package com.facebook.ads;

import android.content.Context;

import stubs.AdStandIn;

/** Stand-in for Facebook Audience Network's interstitial: loads or reports no fill; shows full screen. */
public class InterstitialAd implements Ad {
    private final Context mContext;
    private InterstitialAdListener mListener;
    private boolean mLoaded;
    private boolean mDestroyed;

    /**
     * The placement ID is ignored here; the SDK's InterstitialAd uses it to request its ad.
     */
    public InterstitialAd(Context context, String placementId) {
        mContext = context;
    }

    public void setAdListener(InterstitialAdListener listener) {
        mListener = listener;
    }

    public void loadAd() {
        AdStandIn.answer("fb", new Runnable() {
            public void run() {
                if (mDestroyed || mListener == null)
                    return;
                mLoaded = true;
                mListener.onAdLoaded(InterstitialAd.this);
            }
        }, new Runnable() {
            public void run() {
                if (!mDestroyed && mListener != null)
                    mListener.onError(InterstitialAd.this, AdError.NO_FILL);
            }
        });
    }

    public boolean isAdLoaded() {
        return mLoaded;
    }

    public void show() {
        mLoaded = false;
        mListener.onInterstitialDisplayed(this);
        AdStandIn.showFullScreen(mContext, new Runnable() {
            public void run() {
                if (!mDestroyed && mListener != null)
                    mListener.onInterstitialDismissed(InterstitialAd.this);
            }
        });
    }

    public void destroy() {
        mDestroyed = true;
    }
}

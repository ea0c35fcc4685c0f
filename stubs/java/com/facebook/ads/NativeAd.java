package com.facebook.ads;

import android.content.Context;

import stubs.AdStandIn;

/** Stand-in for Facebook Audience Network's native ad: loads (no content) or reports no fill. */
public class NativeAd implements Ad {
    private AdListener mListener;
    private boolean mDestroyed;

    /**
     * Both arguments are ignored here; the SDK's NativeAd uses them to request its ad.
     */
    public NativeAd(Context context, String placementId) {
    }

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    public void loadAd() {
        AdStandIn.answer("fb", new Runnable() {
            public void run() {
                if (!mDestroyed && mListener != null)
                    mListener.onAdLoaded(NativeAd.this);
            }
        }, new Runnable() {
            public void run() {
                if (!mDestroyed && mListener != null)
                    mListener.onError(NativeAd.this, AdError.NO_FILL);
            }
        });
    }

    public void unregisterView() {}

    public void destroy() {
        mDestroyed = true;
    }
}

package com.google.android.gms.ads.doubleclick;

import android.content.Context;

import com.google.android.gms.ads.AdListener;

import stubs.AdStandIn;

/** Stand-in for Google Publisher ads' interstitial: loads or reports no fill; shows full screen. */
public class PublisherInterstitialAd {
    private final Context mContext;
    private AdListener mListener;
    private boolean mLoaded;

    public PublisherInterstitialAd(Context context) {
        mContext = context;
    }

    /**
     * The unit ID is ignored here.
     */
    public void setAdUnitId(String unitId) {}

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    public void loadAd(PublisherAdRequest request) {
        AdStandIn.answer("dfp", new Runnable() {
            public void run() {
                mLoaded = true;
                if (mListener != null)
                    mListener.onAdLoaded();
            }
        }, new Runnable() {
            public void run() {
                if (mListener != null)
                    mListener.onAdFailedToLoad(PublisherAdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    /**
     * Shows even when nothing is loaded, unlike the SDK, which shows only a loaded ad.
     */
    public void show() {
        mLoaded = false;
        AdStandIn.showFullScreen(mContext, new Runnable() {
            public void run() {
                if (mListener != null)
                    mListener.onAdClosed();
            }
        });
    }
}

package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

import stubs.AdStandIn;

/** Stand-in for Google Publisher ads' banner: loads the placeholder ad or reports no fill. */
public class PublisherAdView extends FrameLayout {
    private AdListener mListener;

    public PublisherAdView(Context context) {
        super(context);
    }

    public void setAdSizes(AdSize... sizes) {}

    public void setAdUnitId(String unitId) {}

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    public void loadAd(PublisherAdRequest request) {
        AdStandIn.answer("dfp", new Runnable() {
            public void run() {
                removeAllViews();
                addView(AdStandIn.placeholder(getContext()));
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

    /** Drops the ad and its listener, so an answer still on its way reaches nobody. */
    public void destroy() {
        mListener = null;
        removeAllViews();
    }
}

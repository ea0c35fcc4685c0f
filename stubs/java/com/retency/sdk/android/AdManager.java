package com.retency.sdk.android;

import android.content.Context;

import java.util.List;

import stubs.AdStandIn;

/** Stand-in for the Retency SDK's interstitial: loads or finds no ad; shows full screen. */
public class AdManager {
    private final Context mContext;
    private AdListener mListener;
    private Ad mAd;

    public AdManager(Context context, String placementId) {
        mContext = context;
    }

    public void setListener(AdListener listener) {
        mListener = listener;
    }

    public void setUserAge(int age) {}

    public void setKeywords(List<String> keywords) {}

    public void requestAd() {
        AdStandIn.answer("retency", new Runnable() {
            public void run() {
                mAd = new Ad();
                if (mListener != null)
                    mListener.adLoadSucceeded(mAd);
            }
        }, new Runnable() {
            public void run() {
                if (mListener != null)
                    mListener.noAdFound();
            }
        });
    }

    public boolean isAdLoaded() {
        return mAd != null;
    }

    public void showAd() {
        final Ad ad = mAd;
        mAd = null;
        if (mListener != null)
            mListener.adShown(ad, false);
        AdStandIn.showFullScreen(mContext, new Runnable() {
            public void run() {
                if (mListener != null)
                    mListener.adClosed(ad, true);
            }
        });
    }

    public void release() {
        mListener = null;
    }
}

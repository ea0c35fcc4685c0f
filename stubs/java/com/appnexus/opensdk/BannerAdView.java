package com.appnexus.opensdk;

import android.content.Context;

import stubs.AdStandIn;

/** Stand-in for the AppNexus SDK's banner: loads the placeholder ad or reports no fill. */
public class BannerAdView extends AdView {

    public BannerAdView(Context context) {
        super(context);
    }

    public void setAutoRefreshInterval(int interval) {}

    public void setAdSize(int width, int height) {}

    public void loadAdOffscreen() {
        load(new Runnable() {
            public void run() {
                removeAllViews();
                addView(AdStandIn.placeholder(getContext()));
            }
        });
    }

    public void destroy() {
        mAdListener = null;
        removeAllViews();
    }

    public void activityOnDestroy() {}
}

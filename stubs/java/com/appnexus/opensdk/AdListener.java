package com.appnexus.opensdk;

/** Stand-in for the AppNexus SDK: told of a load's outcome and of the ad's changes. */
public interface AdListener {
    void onAdLoaded(AdView adView);

    void onAdRequestFailed(AdView adView, ResultCode resultCode);

    void onAdExpanded(AdView adView);

    void onAdCollapsed(AdView adView);

    void onAdClicked(AdView adView);
}

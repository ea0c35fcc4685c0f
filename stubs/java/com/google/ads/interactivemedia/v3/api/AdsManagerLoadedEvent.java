package com.google.ads.interactivemedia.v3.api;

/** Stand-in for Google IMA: the loader found ads. */
public class AdsManagerLoadedEvent {
    private final AdsManager mAdsManager;

    AdsManagerLoadedEvent(AdsManager adsManager) {
        mAdsManager = adsManager;
    }

    public AdsManager getAdsManager() {
        return mAdsManager;
    }
}

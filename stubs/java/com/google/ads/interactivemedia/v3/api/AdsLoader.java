package com.google.ads.interactivemedia.v3.api;

import java.util.ArrayList;
import java.util.List;

import stubs.AdStandIn;

/** Stand-in for Google IMA: asks the stand-in ad server for the ads of a tag (fill, or an error on "no fill"). */
public class AdsLoader {
    public interface AdsLoadedListener {
        void onAdsManagerLoaded(AdsManagerLoadedEvent event);
    }

    private final List<AdsLoadedListener> mLoadedListeners = new ArrayList<AdsLoadedListener>();
    private final List<AdErrorEvent.AdErrorListener> mErrorListeners = new ArrayList<AdErrorEvent.AdErrorListener>();

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        mErrorListeners.add(listener);
    }

    public void removeAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        mErrorListeners.remove(listener);
    }

    public void addAdsLoadedListener(AdsLoadedListener listener) {
        mLoadedListeners.add(listener);
    }

    public void removeAdsLoadedListener(AdsLoadedListener listener) {
        mLoadedListeners.remove(listener);
    }

    /**
     * The ad tag URL is never fetched here, and fill or no fill comes from AdStandIn.answer; IMA
     * instead requests the tag's ad response.
     */
    public void requestAds(final AdsRequest request) {
        AdStandIn.answer("ima", new Runnable() {
            public void run() {
                AdsManagerLoadedEvent event = new AdsManagerLoadedEvent(new AdsManager(
                        request.mContainer != null ? request.mContainer.mAdContainer : null));
                for (AdsLoadedListener listener : new ArrayList<AdsLoadedListener>(mLoadedListeners))
                    listener.onAdsManagerLoaded(event);
            }
        }, new Runnable() {
            public void run() {
                AdErrorEvent event = new AdErrorEvent(new AdError("No fill"));
                for (AdErrorEvent.AdErrorListener listener : new ArrayList<AdErrorEvent.AdErrorListener>(mErrorListeners))
                    listener.onAdError(event);
            }
        });
    }
}

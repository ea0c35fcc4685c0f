package com.facebook.ads;

/** Stand-in for Facebook Audience Network: told of a load's outcome. */
public interface AdListener {
    void onError(Ad ad, AdError error);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);
}

package com.facebook.ads;

/** Stand-in for Facebook Audience Network: also told when an interstitial shows and closes. */
public interface InterstitialAdListener extends AdListener {
    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);
}

package com.google.android.gms.ads;

/** Stand-in for Google Mobile Ads: told of a load's outcome and of an interstitial's closing. */
public abstract class AdListener {
    public void onAdLoaded() {}

    public void onAdFailedToLoad(int errorCode) {}

    public void onAdClosed() {}
}

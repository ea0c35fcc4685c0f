package com.soltebex.listener;

/**
 * Told of the outcome of an interstitial request and of its closing.
 */
public interface MNGInterstitialListener {
    void interstitialDidLoad();

    void interstitialDidFail(Exception exception);

    void interstitialDisappear();
}

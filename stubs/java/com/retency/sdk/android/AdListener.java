package com.retency.sdk.android;

/** Stand-in for the Retency SDK: told of a load's outcome and of an interstitial's life. */
public interface AdListener {
    void adClicked();

    void adClosed(Ad ad, boolean completed);

    void adLoadSucceeded(Ad ad);

    void adShown(Ad ad, boolean completed);

    void noAdFound();
}

package com.norvinex.adUnitJAR.sdk;

/**
 * Told of the ad SDK's life: initialisation, ads loaded or available, modal ads shown and closed.
 */
public interface AFAdSDKEventsDelegate {
    void onEngageSDKInitialized();

    void onAdUnitInitialized();

    void onAdsLoaded();

    void onModalAdPreDisplay();

    void onModalAdDisplayed();

    void onModalAdPreDismiss();

    void onModalAdDismissed();

    void onModalAdAvailable();

    void onInStreamAdAvailable();

    void onNativeAdAvailable();

    void onModalAdFailedToDisplay(AFAdSDK.AFAdSDKError error);

    void onLeaveApplication();
}

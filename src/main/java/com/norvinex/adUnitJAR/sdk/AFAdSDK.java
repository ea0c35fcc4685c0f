/*
 * Declares the public contract of the ad SDK, plus the enums and size types its calls take.
 * Setters return the SDK so calls can be chained. A host prepares the SDK with a context and
 * brackets its use with onStart and onStop. Availability checks sit next to each kind of ad
 * request, and a delegate can be set to hear of events.
 */
package com.norvinex.adUnitJAR.sdk;

import android.content.Context;

/**
 * The ad SDK: modal (Sushi, UraMaki), in-stream (Sashimi) and native ads of the ad unit.
 */
public interface AFAdSDK {

    enum AFAdSDKModalType {
        AFAdSDKModalTypeSushi, AFAdSDKModalTypeUraMaki
    }

    enum AFAdSDKSashimiFormat {
        AFAdSDKSashimiFormatMinimal, AFAdSDKSashimiFormatExtended
    }

    enum AFAdSDKError {
        AFSDKErrorCodeAdvertisingBadCall, AFSDKErrorCodeAdvertisingCanceledByDeveloper, AFSDKErrorCodeInternetNotReachable
    }

    enum AFSDKFeature {
        AFSDKFeatureEngage, AFSDKFeatureMonetization
    }

    /** A size in pixels. */
    class AFAdSize {
        /**
         * The in-stream ad view uses width and height as its minimum dimensions.
         */
        public int width;
        public int height;
    }

    /**
     * Called once in an in-stream view's constructor to fix its minimum width and height.
     */
    interface AFAdSizeProvider {
        AFAdSize provideSize();
    }

    AFAdSDK setAPIKey(String apiKey);

    AFAdSDK setAPISecret(String apiSecret);

    void prepare(Context context);

    void onStart(Context context);

    void onStop();

    AFAdSDK setAppContext(Context context);

    int numberOfSashimiAdsAvailableForFormat(AFAdSDKSashimiFormat format);

    AFAdSDKSashimiView sashimiViewForFormat(AFAdSDKSashimiFormat format, AFAdSizeProvider sizeProvider, Context context);

    void releaseSashimiView(AFAdSDKSashimiView view);

    boolean isAModalAdOfTypeAvailable(AFAdSDKModalType modalType);

    boolean isModalAdDisplayingNow();

    void requestModalAd(AFAdSDKModalType modalType, Context context);

    boolean cancelAllPendingAdRequests(AFAdSDKModalType modalType);

    int numberOfNativeAdsAvailable();

    AFNativeAd nativeAd(Context context);

    void unRegisterContext(Context context);

    AFAdSDK setEventsDelegate(AFAdSDKEventsDelegate delegate);

    AFAdSDKEventsDelegate getEventsDelegate();
}

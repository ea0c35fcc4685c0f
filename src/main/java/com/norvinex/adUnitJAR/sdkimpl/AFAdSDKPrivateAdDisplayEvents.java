package com.norvinex.adUnitJAR.sdkimpl;

import java.util.Map;

/** What the ad views report to the SDK: tracked events and the end of a modal ad. */
public interface AFAdSDKPrivateAdDisplayEvents {
    void trackEvent(int eventType, Map<String, String> parameters);

    void onModalAdFinished(long appId);
}

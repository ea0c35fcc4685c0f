package com.norvinex.appbooster.jar;

import android.content.Context;

/**
 * Engagement notifications of the ad SDK. This app turns engagement off, so the manager only
 * keeps its state; no push host is contacted.
 */
public class af_NotificationsManager {

    private static final String CLASS_TAG = "AFAdSDK.af_NotificationsManager";
    private static boolean sInitialized;
    private static boolean sResumed;

    public static void init(Context context, String apiKey, boolean engagementEnabled) {
        sInitialized = apiKey != null && engagementEnabled;
    }

    public static boolean sdkOK() {
        return sInitialized;
    }

    public static void sendDeviceDataOnInstall(Context context, String apiKey) {
        af_Log.d(CLASS_TAG, "device data on install not sent: no engagement host");
    }

    public static void resume(Context context) {
        sResumed = sInitialized;
    }

    public static void pause() {
        sResumed = false;
    }
}

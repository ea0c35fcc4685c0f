package com.norvinex.adUnitJAR.sdkimpl;

/** Bridge to a native host of the SDK's events; this app has none. */
public class afadunitnative {
    public static void onSdkEvent(int event) {
    }
}

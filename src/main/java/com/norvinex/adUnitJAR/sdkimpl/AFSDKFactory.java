package com.norvinex.adUnitJAR.sdkimpl;

import com.norvinex.adUnitJAR.sdk.AFAdSDK;

/** Gives the one ad SDK of the process. */
public class AFSDKFactory {
    private static AFAdSDK sAdSDK;

    public static synchronized AFAdSDK getAFAdSDK() {
        if (sAdSDK == null)
            sAdSDK = new DefaultAFAdSDK();
        return sAdSDK;
    }
}

package com.soltebex;

import android.content.Context;

import com.facebook.ads.NativeAd;
import com.norvinex.adUnitJAR.sdk.AFNativeAd;

/**
 * A native ad of one of the networks, handed to an MNGNativeListener.
 */
public class MNGNativeObject {

    private final Object mNativeAd;
    private final Context mContext;

    public MNGNativeObject(NativeAd nativeAd, Context context) {
        mNativeAd = nativeAd;
        mContext = context;
    }

    public MNGNativeObject(AFNativeAd nativeAd, Context context) {
        mNativeAd = nativeAd;
        mContext = context;
    }
}

/*
 * Makes the abstract in-stream ad view concrete, passing the context and size provider on so the
 * SDK can build one.
 */
package com.norvinex.adUnitJAR.display;

import android.content.Context;

import com.norvinex.adUnitJAR.adUnit.Ad;
import com.norvinex.adUnitJAR.sdk.AFAdSDK;
import com.norvinex.adUnitJAR.sdk.AFAdSDKSashimiView;

/** The SDK's own in-stream ad view. */
public class AFSashimiView extends AFAdSDKSashimiView {

    public AFSashimiView(Context context, Ad ad, AFAdSDK.AFAdSizeProvider sizeProvider) {
        super(context, sizeProvider);
    }
}

/*
 * Gives the shared modal ad view a concrete type for the Sushi modal format, adding no behaviour
 * of its own.
 */
package com.norvinex.adUnitJAR.display;

import android.content.Context;
import android.graphics.Bitmap;

import com.norvinex.adUnitJAR.adUnit.Ad;
import com.norvinex.adUnitJAR.sdkimpl.DefaultAFAdSDK;

/** A modal ad of the SushiView format. */
public class AFSushiView extends AFModalView {

    public AFSushiView(Context context, Ad ad, Bitmap icon, Bitmap screenshot, DefaultAFAdSDK sdk) {
        super(context, ad, icon, screenshot, sdk);
    }
}

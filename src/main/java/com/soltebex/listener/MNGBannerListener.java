package com.soltebex.listener;

import android.view.View;

/**
 * Told of the outcome of a banner request.
 */
public interface MNGBannerListener {
    void bannerDidLoad(View view);

    void bannerDidFail(Exception exception);
}

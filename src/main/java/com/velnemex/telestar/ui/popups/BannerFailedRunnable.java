/*
 * Wraps one FrameLayout and, when run, sets it to GONE, so the container is hidden and takes no
 * layout space.
 */
package com.velnemex.telestar.ui.popups;

import android.view.View;
import android.widget.FrameLayout;

/** Hides the banner container. */
class BannerFailedRunnable implements Runnable {

    final FrameLayout bannerView;

    BannerFailedRunnable(FrameLayout bannerView) {
        this.bannerView = bannerView;
    }

    @Override
    public void run() {
        bannerView.setVisibility(View.GONE);
    }

}

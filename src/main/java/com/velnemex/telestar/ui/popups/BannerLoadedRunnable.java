/*
 * Wraps one FrameLayout and, when run, makes it VISIBLE; since it changes a view, it belongs on
 * the main thread.
 */
package com.velnemex.telestar.ui.popups;

import android.view.View;
import android.widget.FrameLayout;

/** Shows the banner container. */
class BannerLoadedRunnable implements Runnable {

    final FrameLayout bannerView;

    BannerLoadedRunnable(FrameLayout bannerView) {
        this.bannerView = bannerView;
    }

    @Override
    public void run() {
        bannerView.setVisibility(View.VISIBLE);
    }
}

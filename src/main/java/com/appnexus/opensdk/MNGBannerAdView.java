/*
 * Banner view subclass that adds one call to tear the ad down and hide it in a single step.
 */
package com.appnexus.opensdk;

import android.content.Context;
import android.view.View;

public class MNGBannerAdView extends BannerAdView {
	
	
	public MNGBannerAdView(Context context) {
		super(context);
	}

	public void releaseMemory() {
		// Exceptions from the teardown calls are swallowed, so a caller gets no error back.
		try {
			destroy();
			activityOnDestroy();
			super.onWindowVisibilityChanged(View.GONE);
		} catch (Exception e) {
			// Nothing else to do
		}
	}


}

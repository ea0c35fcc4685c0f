/*
 * Interstitial view subclass that lets a caller register one listener and tells it when the ad
 * implementation is cleared to null.
 */
package com.appnexus.opensdk;

import android.content.Context;

import com.soltebex.listener.MNGInterstitialListener;

public class MNGInterstitialAdView extends InterstitialAdView {
	
	private MNGInterstitialListener mInterstitialListener;

	public MNGInterstitialAdView(Context context) {
		super(context);
	}
	
	//A null implementation means the interstitial was closed, so the listener is told
	void setAdImplementation(AdActivity.AdActivityImplementation imp){
		super.setAdImplementation(imp);
		// A non-null implementation, or no listener being set, means no callback is made.
		if (imp == null && mInterstitialListener != null) {
			mInterstitialListener.interstitialDisappear();
		}
	}

	public void setAppNexusInterstitialListener(MNGInterstitialListener interstitialListener) {
		mInterstitialListener = interstitialListener;
	}

}

/*
 * Default events delegate that only logs: the lifecycle, availability and leave-application
 * callbacks each write a debug or info line under one class tag, while onModalAdPreDisplay,
 * onModalAdPreDismiss and onModalAdFailedToDisplay do nothing. It keeps no state.
 */
package com.norvinex.adUnitJAR.sdkimpl;

import com.norvinex.adUnitJAR.sdk.AFAdSDK;
import com.norvinex.adUnitJAR.sdk.AFAdSDKEventsDelegate;
import com.norvinex.appbooster.jar.af_Log;

public class DefaultAFAdSDKDelegate implements AFAdSDKEventsDelegate {
    /**
     *   Log ID for the class
     */
	private static final String CLASS_TAG = "AFAdSDK.DefaultAFAdSDKDelegate";

	@Override
	public void onEngageSDKInitialized() {
		af_Log.d(CLASS_TAG, "SDK initialized");
	}

	@Override
	public void onAdUnitInitialized() {
		af_Log.d(CLASS_TAG, "ad unit initialized");
	}

	@Override
	public void onAdsLoaded() {
		af_Log.d(CLASS_TAG, "ads loaded");
	}

	@Override
	public void onModalAdPreDisplay() {
	}

	@Override
	public void onModalAdDisplayed() {
		// Reads the SDK's modal-displaying flag through the factory, so the log shows its value at
		// the moment this callback runs.
		af_Log.d(CLASS_TAG, "adSdk.isModalAdDisplayingNowset to " + AFSDKFactory.getAFAdSDK().isModalAdDisplayingNow());
	}

	@Override
	public void onModalAdPreDismiss() {

	}

	@Override
	public void onModalAdDismissed() {
		af_Log.d(CLASS_TAG, "adSdk.isModalAdDisplayingNowset to " + AFSDKFactory.getAFAdSDK().isModalAdDisplayingNow());
	}

	@Override
	public void onModalAdAvailable() {
		af_Log.i(CLASS_TAG, "At least one modal ad is available following your request");
	}

	@Override
	public void onInStreamAdAvailable() {
		af_Log.i(CLASS_TAG, "At least one in-stream ad is available following your request");
	}

	@Override
	public void onNativeAdAvailable() {
		af_Log.i(CLASS_TAG, "At least one native ad is available following your request");
	}

	/**
	 * The error code is ignored; a subclass that needs it has to override this method.
	 */
	@Override
	public void onModalAdFailedToDisplay(AFAdSDK.AFAdSDKError errCode) {
        // The event fails, you can try again, notify the user, whatever
	}

	@Override
	public void onLeaveApplication() {
		af_Log.d(CLASS_TAG, "leaving application");
	}    
}

package com.soltebex;

import android.content.Context;
import android.os.Handler;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAd;
import com.soltebex.util.SolteBexType;
import com.soltebex.util.MNGDebugLog;
import com.soltebex.util.MNGFrame;
import com.soltebex.util.MNGPreference;

import java.util.HashMap;
import java.util.concurrent.TimeoutException;

/**
 * Class which is used of retrieving ads from facebook audience network
 */
public class MNGFacebookAdapter extends SolteBexAdapter implements AdListener, InterstitialAdListener {


	private final int FACEBOOK_BANNER_HEIGHT90 = 90;
	private final int FACEBOOK_BANNER_HEIGHT250 = 250;
	private final String TAG = MNGFacebookAdapter.class.getSimpleName();
	private AdView mBanner;
	private InterstitialAd mInterstitial;
	/**  Facebook ads id */
	private String mFBAdId;
	/** Handler which is used to schedule the timeout */
	private Handler mHandler;
	/** Runnable which is run when the timeout occurs */
	private Runnable mRunnable;
	/** Flag to verify if the adds is waiting */
	private boolean mIsWaiting = true;
	/** Native object for this adapter, will be not null when the ads type is equals to {@link SolteBexType#SolteBexTypeNative} */
	private NativeAd mNative;


	/**
	 * Constructor used for knowing when the timeout occurs
	 */
	public MNGFacebookAdapter(HashMap<String, String> params, Context context, Handler handler) {
		super(params, context);
		// The ad id comes from the "placementId" parameter. If it is null or empty, create calls
		// return false without a request.
		mFBAdId = mParameters.get("placementId");
		mHandler = handler;
		mRunnable = new Runnable() {

			@Override
			public void run() {
				onTimeOut();
			}
		};
	}

	@Override
	public boolean createBanner(MNGFrame frame, MNGPreference preferences) {
		boolean create = false;
		if (isValidId()) {
			AdSize adSize;
			// Only the frame height picks the size. Below 90 gives the 50 high banner, 90 to 249
			// the 90 high banner, and 250 or more the 250 high rectangle, so a 320x100 frame gets
			// the 90 high banner.
			if (frame == null || frame.getHeight() < FACEBOOK_BANNER_HEIGHT90) {
				adSize = AdSize.BANNER_HEIGHT_50;
			} else if (frame != null && frame.getHeight() < FACEBOOK_BANNER_HEIGHT250) {
				adSize = AdSize.BANNER_HEIGHT_90;
			} else {
				adSize = AdSize.RECTANGLE_HEIGHT_250;
			}
			mBanner = new AdView(mContext, mFBAdId, adSize);
			// This adapter listens for all three ad kinds; the callbacks use mAdsType to choose
			// which listener to notify.
			mBanner.setAdListener(this);
			// The timer is armed before loadAd so the load and error callbacks always find it to
			// cancel.
			checkTimeoutPriority();
			scheduleTimer(mTimeOut);
			mBanner.loadAd();
			create = true;
		}
		return create;
	}
	
	@Override
	public boolean createNative(MNGPreference preferences) {
		boolean create = false;
		if (isValidId()) {
			mNative = new NativeAd(mContext, mFBAdId);
			mNative.setAdListener(this);
			checkTimeoutPriority();
			scheduleTimer(mTimeOut);
			mNative.loadAd();
			create = true;
		}
		return create;
	}
	
	@Override
	public boolean createInterstitial(MNGPreference preferences, boolean autoLoadInterstitial) {
		boolean create = false;
		if (isValidId()) {
			mInterstitial = new InterstitialAd(mContext, mFBAdId);
			mInterstitial.setAdListener(this);
			checkTimeoutPriority();
			scheduleTimer(mTimeOut);
			mInterstitial.loadAd();
			create = true;
		}
		return create;
	}
	
	@Override
	public void onInterstitialDismissed(Ad ad) {
		// Not checked against mIsWaiting, since dismissal follows a load that was already
		// reported.
		if (mInterstitialListener != null) {
			mInterstitialListener.interstitialDisappear();
		}
	}

	@Override
	public void onAdLoaded(Ad ad) {
		// Only the first of load, error or timeout is reported; the others find mIsWaiting already
		// cleared.
		if (mIsWaiting) {
			// Received an ad before timeout
			mIsWaiting = false;
			cancelTimeOut();
			switch (mAdsType) {
			case SolteBexTypeBanner:
				// The view is handed over only while it has no parent, as a view can sit in one
				// parent at a time.
				if (mBannerListener != null && mBanner.getParent() == null) {
					mBannerListener.bannerDidLoad(mBanner);
				}
				break;
			case SolteBexTypeInterstitial:
				if (mInterstitialListener != null) {
					mInterstitialListener.interstitialDidLoad();
				}
				break;
			case SolteBexTypeNative:
				if (mNativeListener != null) {
					// The listener gets a wrapper around mNative, while the NativeAd stays
					// referenced here so releaseMemory can destroy it.
					MNGNativeObject nativeObject = new MNGNativeObject(mNative, mContext);
					mNativeListener.nativeObjectDidLoad(nativeObject);
				}
			default:
				break;
			}
		}
	}

	@Override
	public void onError(Ad ad, AdError error) {
		if (mIsWaiting) {
			// failed to retrieve ad due to error, so cancel the timer
			mIsWaiting = false;
			cancelTimeOut();
			switch (mAdsType) {
			case SolteBexTypeBanner:
				if (mBannerListener != null) {
					MNGDebugLog.e(TAG, error.getErrorMessage());
					mBannerListener.bannerDidFail(new Exception(error.getErrorMessage()));
				}
				break;
			case SolteBexTypeInterstitial:
				if (mInterstitialListener != null) {
					MNGDebugLog.e(TAG, error.getErrorMessage());
					mInterstitialListener.interstitialDidFail(new Exception(error.getErrorMessage()));
				}
				break;
			case SolteBexTypeNative:
				if (mNativeListener != null) {
					MNGDebugLog.e(TAG, error.getErrorMessage());
					mNativeListener.nativeObjectDidFail(new Exception(error.getErrorMessage()));
				}
			default:
				break;
			}
		}
	}

	/**
	 * Is used when ads was not retrieved before the
	 * timeout value
	 */
	private void onTimeOut() {
		// Fires after mTimeOut milliseconds. Clearing mIsWaiting silences any later load or error
		// for this request.
		if (mIsWaiting) {
			mIsWaiting = false;
			Exception exception = new TimeoutException();
			MNGDebugLog.e(TAG, exception.toString());
			switch (mAdsType) {
			case SolteBexTypeBanner:
				if (mBannerListener != null) {
					mBannerListener.bannerDidFail(exception);
				}
				break;
			case SolteBexTypeInterstitial:
				if (mInterstitialListener != null) {
					mInterstitialListener.interstitialDidFail(exception);
				}
				break;
			case SolteBexTypeNative:
				if (mNativeListener != null) {
					mNativeListener.nativeObjectDidFail(exception);
				}
			default:
				break;
			}
		}
	}

	/**
	 * This method should be called when the owner want to 
	 * destroy the banner in proper way
	 */
	@Override
	public void releaseMemory() {
		// Cleared first so SDK callbacks arriving during or after release reach no listener.
		mIsWaiting = false;
		if (mBanner != null) {
			mBanner.destroy();
			mBanner = null;
		}
		if (mInterstitial != null) {
			mInterstitial.destroy();
			mInterstitial = null;
		}
		if (mNative != null) {
			// The native ad is detached from any view registered for it before it is destroyed.
			mNative.unregisterView();
			mNative.destroy();
			mNative = null;
		}
		// Cancel timeOut execution
		cancelTimeOut();
		super.releaseMemory();
	}

	/**
	 * Cancel the timeout, when the ad was already received,
	 * or Facebook notifies the mediation that the ad was not retrieve due an error
	 */
	private void cancelTimeOut() {
		// Only this runnable is removed from the handler passed in. Dropping both makes the
		// timeout one-shot, so later scheduleTimer calls do nothing.
		if (mHandler != null) {
			mHandler.removeCallbacks(mRunnable);
			mHandler = null;
			mRunnable = null;
		}
	}

	/**
	 * Schedule the timeout
	 * @param timeOut TimeOut value
	 */
	private void scheduleTimer(int timeOut) {
		if (mHandler != null) {
			mHandler.postDelayed(mRunnable, timeOut);
		}
	}

	@Override
	public boolean displayInterstitial() {
		boolean displayed = false;
		if (mInterstitial != null && mInterstitial.isAdLoaded()) {
			mInterstitial.show();
			displayed = true;
		}
		return displayed;
	}

	@Override
	public boolean isInterstitialReady() {
		return (mInterstitial != null ? mInterstitial.isAdLoaded() : false);
	}

	@Override
	public void onInterstitialDisplayed(Ad ad) {
		// Do nothing
	}
	
	@Override
	public void onAdClicked(Ad ad) {
		// Do nothing;
	}
	
	/**
	 * Verify if the Ads configuration is valid to continue creating the ad object
	 * @return true if the id is valid otherwise false
	 */
	private boolean isValidId() {
		boolean isValid = true;
		if (mFBAdId == null || mFBAdId.equals("")) {
			MNGDebugLog.e(TAG, "verify your ids");
			isValid = false;
		}
		return isValid;
	}
}

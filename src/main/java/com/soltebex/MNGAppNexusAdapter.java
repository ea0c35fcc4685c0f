/*
 * Wraps the AppNexus SDK's banner and interstitial views behind the SolteBexAdapter contract.
 * createBanner or createInterstitial builds a view from the placementId and native-browser
 * parameters and the caller's MNGPreference, arms a timeout on the supplied Handler, and starts
 * the load. The SDK reports back through the AdListener callbacks, and whichever of onAdLoaded,
 * onAdRequestFailed or onTimeOut runs first clears mIsWaiting and forwards one result to the
 * banner or interstitial listener. releaseMemory detaches the listeners, disposes the views and
 * cancels the timer.
 */
package com.soltebex;

import android.content.Context;
import android.os.Handler;

import com.appnexus.opensdk.AdListener;
import com.appnexus.opensdk.AdView;
import com.appnexus.opensdk.MNGBannerAdView;
import com.appnexus.opensdk.MNGInterstitialAdView;
import com.appnexus.opensdk.ResultCode;
import com.appnexus.opensdk.SDKSettings;
import com.soltebex.util.MNGAdSize;
import com.soltebex.util.MNGDebugLog;
import com.soltebex.util.MNGFrame;
import com.soltebex.util.MNGPreference;

import java.util.HashMap;
import java.util.concurrent.TimeoutException;

public class MNGAppNexusAdapter extends SolteBexAdapter implements AdListener {

	private int mCloseButtonDelay = 0;
	/**
	 * Stays 0 when the native-browser parameter is missing or not an integer; 0 keeps ad clicks
	 * out of the native browser, and any other parsed value turns it on.
	 */
	private int mIsInBrowser = 0;
	private final String TAG = MNGAppNexusAdapter.class.getSimpleName();
	/**
	 * Starts true and is cleared by the first of load, failure or timeout, so the listener hears
	 * exactly one outcome per adapter.
	 */
	private boolean mIsWaiting = true;
	private String mAppNexusdPlacementId;
	private MNGBannerAdView mBanner;
	private MNGInterstitialAdView mInterstitial;
	private Handler mHandler;
	private Runnable mRunnable;

	public MNGAppNexusAdapter(HashMap<String, String> parameters,
			Context context, Handler handler) {
		super(parameters, context);
		this.mAppNexusdPlacementId = mParameters.get("placementId");

		String mBrowser = mParameters.get("native-browser");
		if (mBrowser != null) {
			try {
				// A bad value is only logged, leaving the default of 0 in place.
				mIsInBrowser = Integer.parseInt(mBrowser);
			} catch (NumberFormatException ex) {
				MNGDebugLog.e(TAG, ex.toString());
			}
		}

		mHandler = handler;
		// Posted to the caller's Handler as the timeout; it calls back into this adapter, so its
		// result runs on the Handler's thread.
		mRunnable = new Runnable() {
			@Override
			public void run() {
				MNGAppNexusAdapter.this.onTimeOut();
			}
		};

	}

	@Override
	public boolean createBanner(MNGFrame frame, MNGPreference preference) {
		if (isValidId() == false) {
			return false;
		}
		mBanner = new MNGBannerAdView(mContext);
		mBanner.setPlacementID(mAppNexusdPlacementId);
		// An interval of 0 keeps the banner from refreshing on its own, so one request yields one
		// callback.
		mBanner.setAutoRefreshInterval(0);
		if (mIsInBrowser == 0) {
			mBanner.setOpensNativeBrowser(false);
		} else {
			mBanner.setOpensNativeBrowser(true);
		}

		if (frame != null) {
			MNGFrame mFrame = frame;
			// Candidates run largest first and the loop takes the first one that fits inside the
			// frame. If none fits, mFrame keeps the caller's frame and its own width and height
			// are requested.
			final MNGFrame[] validAdSizes = new MNGFrame[] {
					MNGAdSize.MNG_MEDIUM_RECTANGLE,
					MNGAdSize.MNG_LEADERBOARD, MNGAdSize.MNG_FULL_BANNER,
					MNGAdSize.MNG_LARGE_BANNER, MNGAdSize.MNG_BANNER, };
			for (MNGFrame validAdSize : validAdSizes) {
				if (validAdSize.getWidth() <= frame.getWidth()
						&& validAdSize.getHeight() <= frame.getHeight()) {
					mFrame = validAdSize;
					break;
				}
			}
			mBanner.setAdSize(mFrame.getWidth(), mFrame.getHeight());
		} else {
			// With no frame, a 320x50 banner is requested.
			mBanner.setAdSize(320, 50);
		}

		mBanner.setAdListener(this);

		if (preference != null) {
			if (preference.getKeyword() != null) {
				// Keywords come as key=value pairs split by ';'. For "age=30;city=;x=1=2" only
				// age=30 is added: "city=" splits to one part because Java drops trailing empty
				// strings, and "x=1=2" splits to three.
				String[] keywords = preference.getKeyword().split(";");
				for (int i = 0; i < keywords.length; i++) {
					String temp = keywords[i];
					String[] parm = temp.split("=");
					if (parm.length == 2) {
						String key = parm[0];
						String value = parm[1];
						if (key != null && value != null && !key.equals("")
								&& !value.equals("")) {
							mBanner.addCustomKeywords(key, value);
						}
					}
				}
			}
			// SDKSettings is global to the SDK, so location is reset to null when absent rather
			// than left from an earlier request.
			if (preference.getLocation() != null) {
				SDKSettings.setLocation(preference.getLocation());
			} else {
				SDKSettings.setLocation(null);
			}
			// -1 marks an unset age; any other value is passed as its decimal string.
			if (preference.getAge() != -1) {
				mBanner.setAge(preference.getAge() + "");
			}

			switch (preference.getGender()) {
			case MNGGenderMale:
				mBanner.setGender(AdView.GENDER.MALE);
				break;
			case MNGGenderFemale:
				mBanner.setGender(AdView.GENDER.FEMALE);
				break;
			default:
				mBanner.setGender(AdView.GENDER.UNKNOWN);
				break;
			}

		} else {
			SDKSettings.setLocation(null);
		}
		// The timer is armed before the load starts, so the timeout covers the whole request.
		checkTimeoutPriority();
		scheduleTimer(mTimeOut);
		mBanner.loadAdOffscreen();
		return true;
	}

	@Override
	public boolean createInterstitial(MNGPreference preference,
			boolean autoLoadInterstitial) {
		mInterstitial = new MNGInterstitialAdView(mContext);
		mInterstitial.setPlacementID(mAppNexusdPlacementId);
		if (mIsInBrowser == 0) {
			mInterstitial.setOpensNativeBrowser(false);
		} else {
			mInterstitial.setOpensNativeBrowser(true);
		}
		mInterstitial.setAdListener(this);
		if (preference != null) {
			if (preference.getKeyword() != null) {
				String[] keywords = preference.getKeyword().split(";");
				for (int i = 0; i < keywords.length; i++) {
					String temp = keywords[i];
					String[] parm = temp.split("=");
					if (parm.length == 2) {
						String key = parm[0];
						String value = parm[1];
						if (key != null && value != null && !key.equals("")
								&& !value.equals("")) {
							mInterstitial.addCustomKeywords(key, value);
						}
					}
				}
			}
			if (preference.getLocation() != null) {
				SDKSettings.setLocation(preference.getLocation());
			} else {
				SDKSettings.setLocation(null);
			}
			if (preference.getAge() != -1) {
				mInterstitial.setAge(preference.getAge() + "");
			}

			switch (preference.getGender()) {
			case MNGGenderMale:
				mInterstitial.setGender(AdView.GENDER.MALE);
				break;
			case MNGGenderFemale:
				mInterstitial.setGender(AdView.GENDER.FEMALE);
				break;
			default:
				mInterstitial.setGender(AdView.GENDER.UNKNOWN);
				break;
			}
		} else {
			SDKSettings.setLocation(null);
		}
		// mCloseButtonDelay starts at 0 and is passed straight to the view.
		mInterstitial.setCloseButtonDelay(mCloseButtonDelay);
		checkTimeoutPriority();
		scheduleTimer(mTimeOut);

		mInterstitial.loadAd();
		return true;
	}

	// ///////////////////////////////////////////////////////////////////////////////
	// //////// AppNexus Delegate(callback)
	// ///////////////////////////////////////////////////////////////////////////////

	@Override
	public void onAdLoaded(AdView adView) {
		// Late callbacks after a timeout or failure are ignored here.
		if (mIsWaiting) {
			mIsWaiting = false;
			cancelTimeOut();
			switch (mAdsType) {
			case SolteBexTypeBanner:
				// The load is reported only while the banner has no parent view. The listener is
				// then detached so the SDK's later callbacks for this banner no longer reach the
				// adapter.
				if ((mBannerListener != null) && (mBanner.getParent() == null)) {
					mBannerListener.bannerDidLoad(adView);
					mBanner.setAdListener(null);
				}
				break;
			case SolteBexTypeInterstitial:
				if (mInterstitialListener != null) {
					mInterstitialListener.interstitialDidLoad();
					// The interstitial listener is passed on to the view, which is where later
					// interstitial events reach the caller.
					mInterstitial
							.setAppNexusInterstitialListener(mInterstitialListener);
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onAdRequestFailed(AdView adView, ResultCode errorCode) {
		String error;
		// A null code gives one message, and any non-null code gives the other; the code itself is
		// not part of the text.
		if (errorCode == null) {
			error = "Call to loadAd failed";
		} else {
			error = "Ad request failed ";
		}
		if (mIsWaiting) {
			mIsWaiting = false;
			cancelTimeOut();
			switch (mAdsType) {
			case SolteBexTypeBanner:
				if (mBannerListener != null) {
					MNGDebugLog.e(TAG, error);
					mBannerListener.bannerDidFail(new Exception(error));
				}
				break;
			case SolteBexTypeInterstitial:
				if (mInterstitialListener != null) {
					MNGDebugLog.e(TAG, error);
					mInterstitialListener.interstitialDidFail(new Exception(
							error));
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onAdExpanded(AdView adView) {

	}

	@Override
	public void onAdCollapsed(AdView adView) {

	}

	@Override
	public void onAdClicked(AdView adView) {

	}

	// ///////////////////////////////////////////////////////////////////////////////
	// //////// Time Out
	// ///////////////////////////////////////////////////////////////////////////////

	private void scheduleTimer(int timeOut) {
		if (mHandler != null) {
			// With no Handler, or once cancelTimeOut has nulled it, nothing is scheduled and no
			// timeout can fire.
			mHandler.postDelayed(mRunnable, timeOut);
		}
	}

	private void onTimeOut() {
		// The exception is built and logged even when no listener is set for the current ad type.
		if (mIsWaiting == true) {
			mIsWaiting = false;
			Exception mTimeOutException = new TimeoutException();
			MNGDebugLog.e(TAG, mTimeOutException.toString());
			switch (mAdsType) {
			case SolteBexTypeBanner:
				if (mBannerListener != null) {
					mBannerListener.bannerDidFail(mTimeOutException);
				}
				break;
			case SolteBexTypeInterstitial:
				if (mInterstitialListener != null) {
					mInterstitialListener.interstitialDidFail(mTimeOutException);
				}
				break;
			default:
				break;
			}
		}
	}

	private void cancelTimeOut() {
		if (mHandler != null) {
			mHandler.removeCallbacks(mRunnable);
			// Dropping the Handler and Runnable makes any later cancel or schedule a no-op, so the
			// timer works once per adapter.
			mHandler = null;
			mRunnable = null;
		}
	}

	// ///////////////////////////////////////////////////////////////////////////////
	// //////// releaseMemory
	// ///////////////////////////////////////////////////////////////////////////////

	@Override
	public void releaseMemory() {
		// Listeners are cleared before disposal so the SDK cannot call back into a half-released
		// adapter.
		if (mBanner != null) {
			mBanner.setAdListener(null);
			mBanner.releaseMemory();
			mBanner = null;
		}
		if (mInterstitial != null) {
			mInterstitial.setAdListener(null);
			mInterstitial.destroy();
			mInterstitial = null;
		}
		cancelTimeOut();
		super.releaseMemory();
	}

	// ///////////////////////////////////////////////////////////////////////////////
	// //////// InterstitialAd Specific
	// ///////////////////////////////////////////////////////////////////////////////

	@Override
	public boolean displayInterstitial() {
		// Returns false without showing anything when no interstitial was created or its ad has
		// not finished loading.
		if (mInterstitial != null && mInterstitial.isReady()) {
			mInterstitial.show();
			return true;
		}

		return false;
	}

	@Override
	public boolean isInterstitialReady() {
		return mInterstitial != null ? mInterstitial.isReady() : false;
	}

	// ///////////////////////////////////////////////////////////////////////////////
	// //////// Ids checker
	// ///////////////////////////////////////////////////////////////////////////////

	private boolean isValidId() {
		// An empty or missing placementId blocks banner creation and is logged.
		if ((mAppNexusdPlacementId == null) || mAppNexusdPlacementId.equals("")) {
			MNGDebugLog.e(TAG, "verify your ids");
			return false;
		}
		return true;
	}

}

/*
 * Adapts the NorviNex SDK to SolteBexAdapter for sashimi banners, sushi modal interstitials and
 * native ads. The constructor configures a static SDK handle with the sdkToken and secretKey
 * parameters and prepares it. Each create method starts the SDK, arms a timer on the supplied
 * Handler and returns, and onTimeOut then checks what the SDK holds, builds the view or native
 * object and reports one load or failure. displayInterstitial shows the modal and registers this
 * adapter for SDK events so onModalAdDismissed can reach the listener. releaseMemory disposes
 * views, detaches from and stops the SDK and cancels the timer.
 */
package com.soltebex;

import android.content.Context;
import android.os.Handler;

import com.norvinex.adUnitJAR.exceptions.AFAdAlreadyDisplayedException;
import com.norvinex.adUnitJAR.sdk.AFAdSDK;
import com.norvinex.adUnitJAR.sdk.AFAdSDKEventsDelegate;
import com.norvinex.adUnitJAR.sdk.AFAdSDKSashimiView;
import com.norvinex.adUnitJAR.sdk.AFNativeAd;
import com.norvinex.adUnitJAR.sdkimpl.AFSDKFactory;
import com.soltebex.util.MNGDebugLog;
import com.soltebex.util.MNGFrame;
import com.soltebex.util.MNGPreference;
import com.soltebex.util.MNGUtils;

import java.util.HashMap;
import java.util.concurrent.TimeoutException;

/**
 * The NorviNex SDK offers no load callback here. Availability is checked when the timer fires:
 * after 100 ms if ads were already available at request time, otherwise after the full mTimeOut.
 */
public class MNGNorviNexAdapter extends SolteBexAdapter implements
		AFAdSDKEventsDelegate {

	/**
	 * A height of 250 or more selects the extended sashimi format; anything lower uses the minimal
	 * one.
	 */
	private final int mSashimiFormatExtendedHeight = 250;
	private final String TAG = MNGNorviNexAdapter.class.getSimpleName();
	/**
	 * These three fields are static, so each new adapter replaces the key, secret and SDK handle
	 * seen by every instance.
	 */
	private static String mMNGAPIKEY;
	private static String mMNGAPISECRET;
	private boolean mIsWaiting = true;
	/**
	 * Delay in milliseconds used when ads are already on hand at request time.
	 */
	private int mSynchronizedTime = 100;
	private Handler mHandler;
	private Runnable mRunnable;
	private AFAdSDKSashimiView mBanner;
	private AFNativeAd mNative;
	private MNGFrame mFrame;
	private static AFAdSDK mAdSdk;

	public MNGNorviNexAdapter(HashMap<String, String> parameters,
			Context context, Handler handler) {
		super(parameters, context);
		mMNGAPIKEY = mParameters.get("sdkToken");
		mMNGAPISECRET = mParameters.get("secretKey");

		mAdSdk = AFSDKFactory.getAFAdSDK().setAPIKey(mMNGAPIKEY)
				.setAPISecret(mMNGAPISECRET);
		mAdSdk.prepare(mContext);
		mHandler = handler;
		mRunnable = new Runnable() {
			@Override
			public void run() {
				MNGNorviNexAdapter.this.onTimeOut();
			}
		};

	}

	@Override
	public boolean createBanner(MNGFrame frame, MNGPreference preference) {
		if (isValidId() == false) {
			return false;
		}
		if (frame != null) {
			// Tall frames are clamped in place to 300x250, which changes the caller's MNGFrame.
			// For example, 320x480 becomes 300x250 and later selects the extended format.
			if (frame.getHeight() >= mSashimiFormatExtendedHeight) {
				frame.setHeight(mSashimiFormatExtendedHeight);
				frame.setWidth(300);
			}
			mFrame = frame;
		} else {
			mFrame = new MNGFrame(320, 50);
		}

		mAdSdk.onStart(mContext);
		checkTimeoutPriority();

		// Only minimal-format stock is checked here to pick the delay. onTimeOut checks again with
		// the format that mFrame actually needs.
		int numberOfAds = mAdSdk
				.numberOfSashimiAdsAvailableForFormat(AFAdSDK.AFAdSDKSashimiFormat.AFAdSDKSashimiFormatMinimal);
		if (numberOfAds != 0) {
			scheduleTimer(mSynchronizedTime);

		} else {
			scheduleTimer(mTimeOut);
		}

		return true;
	}

	@Override
	public boolean createInterstitial(MNGPreference preference,
			boolean autoLoadInterstitial) {
		if (isValidId() == false) {
			return false;
		}
		mAdSdk.onStart(mContext);
		checkTimeoutPriority();
		// A sushi modal counts as ready only while no modal ad is on screen; otherwise the full
		// timeout is used.
		if (mAdSdk
				.isAModalAdOfTypeAvailable(AFAdSDK.AFAdSDKModalType.AFAdSDKModalTypeSushi)
				&& !mAdSdk.isModalAdDisplayingNow()) {
			scheduleTimer(mSynchronizedTime);
		} else {
			scheduleTimer(mTimeOut);
		}
		return true;
	}

	@Override
	public boolean createNative(MNGPreference preference) {
		if (isValidId() == false) {
			return false;
		}
		mAdSdk.onStart(mContext);
		checkTimeoutPriority();

		int numberOfAds = mAdSdk.numberOfNativeAdsAvailable();
		if (numberOfAds != 0) {
			scheduleTimer(mSynchronizedTime);

		} else {
			scheduleTimer(mTimeOut);
		}
		return true;
	}

	private void onTimeOut() {
		if (mIsWaiting == true) {
			mIsWaiting = false;
			switch (mAdsType) {
			case SolteBexTypeBanner:
				// The format choice repeats the 250-height rule, so the count and the created view
				// always match.
				int numberOfAds = mAdSdk
						.numberOfSashimiAdsAvailableForFormat(mFrame.getHeight() < mSashimiFormatExtendedHeight
								? AFAdSDK.AFAdSDKSashimiFormat.AFAdSDKSashimiFormatMinimal
								: AFAdSDK.AFAdSDKSashimiFormat.AFAdSDKSashimiFormatExtended);
				if (numberOfAds != 0) {
					// Frame sizes are in dp and are converted to pixels once; the size provider
					// hands back these captured values.
					final int NorviNexWidthPix = (int) MNGUtils
							.convertDpToPixel(mFrame.getWidth(), mContext);
					final int NorviNexHeightPix = (int) MNGUtils
							.convertDpToPixel(mFrame.getHeight(), mContext);
					AFAdSDK.AFAdSDKSashimiFormat format;
					if (mFrame.getHeight() < mSashimiFormatExtendedHeight) {
						format = AFAdSDK.AFAdSDKSashimiFormat.AFAdSDKSashimiFormatMinimal;
					} else {
						format = AFAdSDK.AFAdSDKSashimiFormat.AFAdSDKSashimiFormatExtended;
					}

					mBanner = mAdSdk.sashimiViewForFormat(
							format, new AFAdSDK.AFAdSizeProvider() {
								@Override
								public AFAdSDK.AFAdSize provideSize() {
									AFAdSDK.AFAdSize size = new AFAdSDK.AFAdSize();
									size.width = NorviNexWidthPix;
									size.height = NorviNexHeightPix;
									return size;
								}
							}, mContext);

					if (mBannerListener != null) {
						mBannerListener.bannerDidLoad(mBanner);
					}
				} else {
					Exception mTimeOutException = new TimeoutException();
					MNGDebugLog.e(TAG, mTimeOutException.toString());
					if (mBannerListener != null) {
						mBannerListener.bannerDidFail(mTimeOutException);
					}
				}

				break;
			case SolteBexTypeInterstitial:
				// Availability is checked again at fire time, because a modal ad may have appeared
				// or started showing since the request.
				if (mAdSdk
						.isAModalAdOfTypeAvailable(AFAdSDK.AFAdSDKModalType.AFAdSDKModalTypeSushi)
						&& !mAdSdk.isModalAdDisplayingNow()) {
					if (mInterstitialListener != null) {
						mInterstitialListener.interstitialDidLoad();
					}
				} else {
					if (mInterstitialListener != null) {
						Exception mTimeOutException = new TimeoutException();
						MNGDebugLog.e(TAG, mTimeOutException.toString());
						mInterstitialListener.interstitialDidFail(mTimeOutException);
					}
				}

				break;

			case SolteBexTypeNative:

				int count = mAdSdk.numberOfNativeAdsAvailable();
				if (count != 0) {
					// The native ad is fetched only when the SDK reports at least one; it is kept
					// in mNative so releaseMemory can unbind it.
					mNative = mAdSdk.nativeAd(mContext);
					if (mNativeListener != null) {
						MNGNativeObject mngNativeObject = new MNGNativeObject(
								mNative, mContext);
						mNativeListener.nativeObjectDidLoad(mngNativeObject);
					}
				} else {
					Exception timeoutException = new TimeoutException();
					MNGDebugLog.e(TAG, timeoutException.toString());
					if (mNativeListener != null) {
						mNativeListener.nativeObjectDidFail(timeoutException);
					}
				}

				break;
			default:
				break;
			}
		}
	}

	@Override
	public void releaseMemory() {
		// Clearing the flag first makes a timer that is already running finish without reporting
		// anything.
		mIsWaiting = false;
		if (mBanner != null) {
			mAdSdk.releaseSashimiView(mBanner);
			mBanner = null;
		}
		if (mNative != null) {
			mNative.registerViewForInteraction(null);
			mNative = null;
		}
		// The SDK handle is shared, so the delegate is cleared only if this adapter is the one
		// registered.
		if (mAdSdk.getEventsDelegate() == this) {
			mAdSdk.setEventsDelegate(null);
		}
		mAdSdk.cancelAllPendingAdRequests(AFAdSDK.AFAdSDKModalType.AFAdSDKModalTypeSushi);
		mAdSdk.unRegisterContext(mContext);
		mAdSdk.onStop();
		cancelTimeOut();
		super.releaseMemory();
	}

	private void cancelTimeOut() {
		if (mHandler != null) {
			mHandler.removeCallbacks(mRunnable);
			mHandler = null;
			mRunnable = null;
		}
	}

	private void scheduleTimer(int timeOut) {
		if (mHandler != null) {
			mHandler.postDelayed(mRunnable, timeOut);
		}

	}

	@Override
	public boolean displayInterstitial() {
		boolean value = false;

		// Returns false when no sushi modal is available. It also returns false when the SDK
		// throws because an ad is already on screen.
		if (mAdSdk
				.isAModalAdOfTypeAvailable(AFAdSDK.AFAdSDKModalType.AFAdSDKModalTypeSushi)) {

			try {
				mAdSdk.requestModalAd(AFAdSDK.AFAdSDKModalType.AFAdSDKModalTypeSushi,
						mContext);
				// This adapter becomes the events delegate only after a modal is requested, so
				// dismissal callbacks reach it only for ads it displayed.
				mAdSdk.setEventsDelegate(this);
				value = true;
			} catch (AFAdAlreadyDisplayedException mException) {
				MNGDebugLog.e(TAG, mException.toString());
				value = false;
			}

		}

		return value;
	}

	@Override
	public boolean isInterstitialReady() {
		// Unlike the load check, this ignores whether a modal ad is already being displayed.
		return mAdSdk != null ? mAdSdk
				.isAModalAdOfTypeAvailable(AFAdSDK.AFAdSDKModalType.AFAdSDKModalTypeSushi)
				: false;
	}

	@Override
	public void onInStreamAdAvailable() {

	}

	@Override
	public void onModalAdAvailable() {

	}

	@Override
	public void onModalAdDisplayed() {

	}

	@Override
	public void onModalAdPreDisplay() {

	}

	@Override
	public void onModalAdPreDismiss() {

	}

	@Override
	public void onModalAdDismissed() {
		// The dismissal is forwarded as interstitialDisappear; the other SDK events are not passed
		// on.
		if (mInterstitialListener != null) {
			mInterstitialListener.interstitialDisappear();
		}

	}

	@Override
	public void onEngageSDKInitialized() {

	}

	@Override
	public void onLeaveApplication() {

	}

	@Override
	public void onAdUnitInitialized() {

	}

	@Override
	public void onNativeAdAvailable() {

	}

	@Override
	public void onModalAdFailedToDisplay(AFAdSDK.AFAdSDKError arg0) {

	}

	@Override
	public void onAdsLoaded() {

	}

	private boolean isValidId() {
		// The token and the secret must both be present and non-empty; otherwise every create
		// method returns false.
		if ((mMNGAPIKEY == null) || mMNGAPIKEY.equals("")
				|| (mMNGAPISECRET == null) || mMNGAPISECRET.equals("")) {

			MNGDebugLog.e(TAG, "verify your ids");
			return false;

		}
		return true;
	}

}

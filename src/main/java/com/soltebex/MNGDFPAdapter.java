package com.soltebex;

import android.content.Context;
import android.os.Handler;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.soltebex.util.MNGAdSize;
import com.soltebex.util.MNGDebugLog;
import com.soltebex.util.MNGFrame;
import com.soltebex.util.MNGPreference;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeoutException;

/**
 * Class which is used for retrieving adds from DFP
 */
public class MNGDFPAdapter extends SolteBexAdapter {

	private final String TAG = MNGDFPAdapter.class.getSimpleName();
	/** DFP ad unit id taken from the adapter parameters */
	private String mUnitId;

	private PublisherAdView mBanner;
	private PublisherInterstitialAd mInterstitial;
	/** Flag to verify if the adds is waiting */
	private boolean mIsWaiting = true;
	/** Handler which is used to schedule the timeout */
	private Handler mHandler;
	/** Runnable which is run when the timeout occurs */
	private Runnable mRunnable;


	/**
	 * Constructor used for knowing when the timeout occurs
	 */
	public MNGDFPAdapter(HashMap<String, String> params, Context context, Handler handler) {
		super(params, context);
		// The ad unit id comes from the "unitId" parameter. If it is null or empty, every create
		// call returns false without starting a request.
		mUnitId = mParameters.get("unitId");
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
			mBanner = new PublisherAdView(mContext);
			if (frame != null) {
				MNGFrame mFrame = frame;
				// Sizes are checked in this order and the first one fitting inside the frame wins,
				// so the order sets the preference. When none fits, the frame's own width and
				// height are requested.
				MNGFrame [] MNG_SIZE_VALUES = new MNGFrame[] {
						MNGAdSize.MNG_MEDIUM_RECTANGLE,
						MNGAdSize.MNG_LEADERBOARD,
						MNGAdSize.MNG_FULL_BANNER,
						MNGAdSize.MNG_LARGE_BANNER,
						MNGAdSize.MNG_BANNER,
				};
				for (MNGFrame tempFrame : MNG_SIZE_VALUES) {
					if (tempFrame.getWidth() <= frame.getWidth() &&
							tempFrame.getHeight() <= frame.getHeight()) {
						mFrame = tempFrame;
						break;
					}
				}
				mBanner.setAdSizes(new AdSize(mFrame.getWidth(), mFrame.getHeight()));
			} else {
				mBanner.setAdSizes(AdSize.BANNER);
			}
			mBanner.setAdUnitId(mUnitId);
			mBanner.setAdListener(new AdListener() {

				@Override
				public void onAdLoaded() {
					// mIsWaiting lets only the first of load, failure or timeout reach the
					// listener. Later callbacks for this request are ignored.
					if (mIsWaiting) {
						// Received an ad before timeout
						mIsWaiting = false;
						cancelTimeOut();
						// The view is only handed over while it has no parent, since a view can
						// belong to one parent only.
						if (mBannerListener != null && mBanner.getParent() == null) {
							mBannerListener.bannerDidLoad(mBanner);
						}
					}
				}

				@Override
				public void onAdFailedToLoad(int errorCode) {
					if (mIsWaiting) {
						// failed to retrieve ad due to error
						mIsWaiting = false;
						cancelTimeOut();
						if (mBannerListener != null) {
							MNGDebugLog.e(TAG, getErrorReason(errorCode));
							mBannerListener.bannerDidFail(new Exception(getErrorReason(errorCode)));
						}
					}
				}
			});
			PublisherAdRequest.Builder requestBuilder = createRequest(preferences);
			PublisherAdRequest request = requestBuilder.build();
			// checkTimeoutPriority runs before mTimeOut is read. The timer is armed before loadAd
			// so the load and fail callbacks always find it to cancel.
			checkTimeoutPriority();
			scheduleTimer((mTimeOut));
			mBanner.loadAd(request);
			create = true;
		}
		return create;
	}

	@Override 
	public boolean createInterstitial(MNGPreference preferences, boolean autoLoadInterstitial) {
		boolean create = false;
		if (isValidId()) {
			mInterstitial = new PublisherInterstitialAd(mContext);
			mInterstitial.setAdUnitId(mUnitId);
			mInterstitial.setAdListener(new AdListener() {

				@Override
				public void onAdLoaded() {
					if (mIsWaiting) {
						// Received an ad before timeout
						mIsWaiting = false;
						cancelTimeOut();
						if (mInterstitialListener != null) {
							mInterstitialListener.interstitialDidLoad();
						}
					}
				}

				@Override
				public void onAdClosed() {
					// Closing is reported without the mIsWaiting check because it happens after
					// the load has been reported.
					if (mInterstitialListener != null) {
						mInterstitialListener.interstitialDisappear();
					}
				}

				@Override
				public void onAdFailedToLoad(int errorCode) {
					if (mIsWaiting) {
						// failed to retrieve ad due to error
						mIsWaiting = false;
						cancelTimeOut();
						if (mInterstitialListener != null) {
							MNGDebugLog.e(TAG, getErrorReason(errorCode));
							mInterstitialListener.interstitialDidFail(new Exception(getErrorReason(errorCode)));
						}
					}
				}
			});
			PublisherAdRequest.Builder requestBuilder = createRequest(preferences);
			PublisherAdRequest request = requestBuilder.build();
			checkTimeoutPriority();
			scheduleTimer((mTimeOut));
			mInterstitial.loadAd(request);
			create = true;
		}
		return create;
	}

	/**
	 * Pass the user preference to the DFP SDK
	 * @param preference user preference object
	 * @return preference builder to build the AdRequest
	 */
	private PublisherAdRequest.Builder createRequest(MNGPreference preference) {
		PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();
		if (preference != null) {
			if (preference.getKeyword() != null) {
				// Keywords are separated by ';'. "a;b" gives two keywords, trailing separators add
				// none, and an empty string gives one empty keyword.
				String[] keywords = preference.getKeyword().split(";");
				for (int i = 0; i < keywords.length; i++) {
					builder.addKeyword(keywords[i]);
				}
			}
			// -1 means no age. The birthday is estimated as age times 365 days before now,
			// ignoring leap days: 30 gives 10950 days back, about a week short of 30 calendar
			// years.
			if (preference.getAge() != -1) {
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(new Date());
				calendar.add(Calendar.DAY_OF_MONTH, preference.getAge()*-365);
				builder.setBirthday(calendar.getTime());
			}
			switch (preference.getGender()) {
			case MNGGenderUnknown:
				builder.setGender(PublisherAdRequest.GENDER_UNKNOWN);
				break;
			case MNGGenderMale:
				builder.setGender(PublisherAdRequest.GENDER_MALE);
				break;
			case MNGGenderFemale:
				builder.setGender(PublisherAdRequest.GENDER_FEMALE);
				break;
			// Other values leave the gender unset.
			default:
				break;
			}
			if (preference.getLocation() != null) {
				builder.setLocation(preference.getLocation());
			}
		}
		return builder;
	}

	/**
	 * Is used when ads was not retrieved before the
	 * timeout value
	 */
	private void onTimeOut() {
		// Runs on the given handler after mTimeOut milliseconds. Clearing mIsWaiting makes a late
		// load or failure from the SDK silent.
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
		// Cleared first so callbacks arriving after release reach no listener. The banner view is
		// destroyed and the references are dropped.
		mIsWaiting = false;
		if (mBanner != null) {
			mBanner.destroy();
		}
		mBanner = null;
		mInterstitial = null;
		// Cancel timeOut execution
		cancelTimeOut();
		super.releaseMemory();
	}

	/**
	 * Cancel the timeout, when the ad was already received,
	 * or DFP notifies the mediation that the ad was not retrieve due an error
	 */
	private void cancelTimeOut() {
		// Only this adapter's runnable is removed from the handler passed in. Handler and runnable
		// are then dropped, so one adapter times a single request and later scheduleTimer calls do
		// nothing.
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

	/**
	 * Get a human error reason to display to user/developer when the ad was not retrieved
	 * @param errorCode error code got from the DFP SDK
	 * @return error reason
	 */
	private String getErrorReason(int errorCode) {
		// Unknown codes give an empty message.
		String errorMessage = "";
		switch (errorCode) {
		case PublisherAdRequest.ERROR_CODE_INTERNAL_ERROR:
			errorMessage = "Internal error";
			break;
		case PublisherAdRequest.ERROR_CODE_INVALID_REQUEST:
			errorMessage = "Invalid request";
			break;
		case PublisherAdRequest.ERROR_CODE_NETWORK_ERROR:
			errorMessage = "Network Error";
			break;
		case PublisherAdRequest.ERROR_CODE_NO_FILL:
			errorMessage = "No fill";
			break;
		default:
			break;
		}
		return errorMessage;
	}

	@Override
	public boolean displayInterstitial() {
		boolean displayed = false;
		// Returns false while nothing is loaded yet.
		if (mInterstitial != null && mInterstitial.isLoaded()) {
			mInterstitial.show();
			displayed = true;
		}
		return displayed;
	}

	@Override
	public boolean isInterstitialReady() {
		return (mInterstitial != null ? mInterstitial.isLoaded() : false);
	}

	/**
	 * Verify if the Ads configuration is valid to continue creating the ad object
	 * @return true if the id is valid otherwise false
	 */
	private boolean isValidId() {
		boolean isValid = true;
		if (mUnitId == null || mUnitId.equals("")) {
			MNGDebugLog.e(TAG, "verify your ids");
			isValid = false;
		}
		return isValid;
	}
}

/*
 * Connects the SDK's banner and interstitial requests to the Retency ad network. It builds a
 * Retency AdView or AdManager from the placement id in the parameters, applies the caller's age
 * and keyword preferences, arms a timeout on the supplied Handler and then starts the load.
 * Retency calls back into this object as its AdListener. A loaded ad, a no-ad result or the
 * timeout is then forwarded to the banner or interstitial listener that matches mAdsType.
 * mIsWaiting is shared by these three paths and starts true only in the constructor, so each
 * instance reports at most one outcome.
 */
package com.soltebex;

import android.content.Context;
import android.os.Handler;

import com.soltebex.global.MNGConstants;
import com.soltebex.util.SolteBexType;
import com.soltebex.util.MNGDebugLog;
import com.soltebex.util.MNGFrame;
import com.soltebex.util.MNGPreference;
import com.retency.sdk.android.Ad;
import com.retency.sdk.android.AdListener;
import com.retency.sdk.android.AdManager;
import com.retency.sdk.android.banner.AdView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeoutException;

/**
 * MNGRetencyAdapter an adapter for Retency ads server network
 */
public class MNGRetencyAdapter extends SolteBexAdapter implements AdListener {

    private final String TAG = MNGRetencyAdapter.class.getSimpleName();
    /**
     * Only the create method that was called fills its field; both stay null until then and are
     * released and nulled in releaseMemory.
     */
    private AdView mBanner;
    private AdManager mInterstitial;
    //-- waiting flag return true if this adapters is waiting ads
    private boolean mIsWaiting;

    // -- Timeout handler / runnable
    private Handler mHandler;
    /**
     * Posted on mHandler with the mTimeOut delay; cancelTimeOut nulls both this and mHandler, so
     * after the first cancel no timer can be armed or removed again for this instance.
     */
    private Runnable mRunnable;

    /**
     * Read from the "placementId" parameter; a null or empty value makes both create methods
     * return false without building anything.
     */
    private String mRetencyPlacmentId;

    /**
     * @param parameters dictionary containing parameter for custom event
     * @param context context used to create the ads
     * @param handler handler used for the time out timer
     */
    public MNGRetencyAdapter(HashMap<String, String> parameters, Context context, Handler handler){
        super(parameters, context);
        mIsWaiting = true;
        mHandler = handler;
        mRetencyPlacmentId = mParameters.get("placementId");
        // The runnable only forwards to onTimeOut, which checks mIsWaiting, so if it fires after a
        // result has arrived it does nothing.
        mRunnable = new Runnable() {
            @Override
            public void run() {
                onTimeOut();
            }
        };
    }

    @Override
    public boolean createBanner(MNGFrame frame, MNGPreference preference) {
        // Returns before any timer is posted, so an invalid id leaves no pending timeout behind.
        boolean isValidId = isValidId();
        if (!isValidId) {
            return false;
        }

        mBanner = new AdView(mContext, mRetencyPlacmentId);
        // A null frame falls back to the 320x50 default ad space; otherwise the frame's width and
        // height are passed through unchanged.
        if (frame == null) {
            mBanner.setAdspaceWidth(MNGConstants.DEFAULT_WIDTH);
            mBanner.setAdspaceHeight(MNGConstants.DEFAULT_HEIGHT);
        } else {
            mBanner.setAdspaceWidth(frame.getWidth());
            mBanner.setAdspaceHeight(frame.getHeight());
        }
        mBanner.setAdListener(this);

        if (preference != null) {
            // VARIABLE_NOT_SET (-1) marks an unset age, so only a real age is forwarded to
            // Retency.
            if (preference.getAge() != MNGConstants.VARIABLE_NOT_SET) {
                mBanner.setUserAge(preference.getAge());
            }

            if (preference.getKeyword() != null) {
                List<String> keyWords = new ArrayList<String>();
                // Keywords arrive as one ';'-separated string: "sport;news" gives [sport, news];
                // String.split drops trailing empty pieces, so "sport;" gives [sport], while an
                // empty keyword still yields one empty entry.
                String[] splitStrings = preference.getKeyword().split(";");
                for (int i = 0; i < splitStrings.length; i++) {
                    keyWords.add(splitStrings[i]);
                }
                mBanner.setKeywords(keyWords);
            }
        }

        // mTimeOut is used right after checkTimeoutPriority, and the timer is armed before the
        // load begins, so the wait is counted from the request.
        checkTimeoutPriority();
        scheduleTimer(mTimeOut);
        mBanner.loadNextAd();
        return true;
    }

    @Override
    public boolean createInterstitial(MNGPreference preference, boolean autoLoadInterstitial) {
        boolean isValidId = isValidId();
        if (!isValidId) {
            return false;
        }

        // Same setup as the banner path, but requestAd only loads the interstitial; showing it is
        // left to displayInterstitial.
        mInterstitial = new AdManager(mContext, mRetencyPlacmentId);
        mInterstitial.setListener(this);

        if (preference != null) {
            if (preference.getAge() != MNGConstants.VARIABLE_NOT_SET) {
                mInterstitial.setUserAge(preference.getAge());
            }

            if (preference.getKeyword() != null) {
                List<String> keyWords = new ArrayList<String>();
                String[] splitStrings = preference.getKeyword().split(";");
                for (int i = 0; i < splitStrings.length; i++) {
                    keyWords.add(splitStrings[i]);
                }
                mInterstitial.setKeywords(keyWords);
            }
        }

        checkTimeoutPriority();
        scheduleTimer(mTimeOut);
        mInterstitial.requestAd();

        return true;
    }

    @Override
    public void adClicked() {

    }

    @Override
    public void adClosed(Ad ad, boolean completed) {
        // Only interstitial closes are reported; adClosed for a banner reaches no listener.
        if (mAdsType == SolteBexType.SolteBexTypeInterstitial) {
            if (mInterstitialListener != null) {
                mInterstitialListener.interstitialDisappear();
            }
        }
    }

    @Override
    public void adLoadSucceeded(Ad ad) {
        // The first result wins: once a load, a no-ad or the timeout has been reported, later
        // callbacks find the flag false and are ignored.
        if (mIsWaiting) {
            mIsWaiting = false;
            cancelTimeOut();
            switch (mAdsType) {
                case SolteBexTypeBanner:
                    if (mBannerListener != null) {
                        // The banner is handed to bannerDidLoad only while getParent returns null;
                        // otherwise the success is consumed without a callback.
                        if (mBanner.getParent() == null) {
                            mBannerListener.bannerDidLoad(mBanner);
                        }
                    }
                    break;
                case SolteBexTypeInterstitial:
                    if (mInterstitialListener != null) {
                        mInterstitialListener.interstitialDidLoad();
                    }
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void adShown(Ad ad, boolean completed) {

    }

    @Override
    public void noAdFound() {
        if (mIsWaiting) {
            mIsWaiting = false;
            cancelTimeOut();
            switch (mAdsType) {
                case SolteBexTypeBanner:
                    if (mBannerListener != null) {
                        MNGDebugLog.e(TAG, "noAdFound");
                        // Both ad types report a plain Exception with the message "noAdFound", and
                        // the log line is written only when a listener exists.
                        mBannerListener.bannerDidFail(new Exception("noAdFound"));
                    }
                    break;
                case SolteBexTypeInterstitial:
                    if (mInterstitialListener != null) {
                        MNGDebugLog.e(TAG, "noAdFound");
                        mInterstitialListener.interstitialDidFail(new Exception("noAdFound"));
                    }
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void releaseMemory() {
        //--waiting false
        mIsWaiting = false;
        //--dispose banner
        if (mBanner != null) {
            mBanner.release();
            mBanner = null;
        }
        //--dispose interstitial
        if (mInterstitial != null) {
            mInterstitial.release();
            mInterstitial = null;
        }
        //--dispose timer
        cancelTimeOut();
        //--cal super for parameters cleaning
        super.releaseMemory();
    }

    //-- -------------------------------------------------------------------------------------------
    //-- listener timeout
    //-- -------------------------------------------------------------------------------------------

    /**
     * Called on time out
     */
    private void onTimeOut() {
        // Runs on the thread of the Handler given to the constructor; it releases nothing and only
        // reports a TimeoutException to the listener chosen by mAdsType.
        if (mIsWaiting) {
            mIsWaiting = false;
            Exception timeOutException = new TimeoutException();
            MNGDebugLog.e(TAG, timeOutException.toString());

            switch (mAdsType) {
                case SolteBexTypeBanner:
                    if (mBannerListener != null) {
                        mBannerListener.bannerDidFail(timeOutException);
                    }
                    break;
                case SolteBexTypeInterstitial:
                    if (mInterstitialListener != null) {
                        mInterstitialListener.interstitialDidFail(timeOutException);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Cancel ads time out timer
     */
    private void cancelTimeOut() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
            // With both references nulled, a later scheduleTimer call finds mHandler null and
            // posts nothing.
            mHandler = null;
            mRunnable = null;
        }
    }

    /**
     * Schedule time out timer based on incoming time out duration in Millisecond
     * @param timeOut duration time out timer in millisecond
     */
    private void scheduleTimer(int timeOut) {
        // A null handler, whether passed in or cleared by cancelTimeOut, means no timeout is ever
        // reported for this request.
        if (mHandler != null) {
            mHandler.postDelayed(mRunnable, timeOut);
        }
    }

    @Override
    public boolean displayInterstitial() {
        // Returns false when no interstitial was created or Retency hasn't finished loading one,
        // so the caller knows whether showAd was reached.
        if (mInterstitial != null && mInterstitial.isAdLoaded()) {
            mInterstitial.showAd();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isInterstitialReady() {
        return (mInterstitial != null) ? mInterstitial.isAdLoaded() : false;
    }

    //-- -------------------------------------------------------------------------------------------
    //-- Utils
    //-- -------------------------------------------------------------------------------------------

    private boolean isValidId(){
        // Null and empty ids are rejected and logged; an id made only of spaces still passes.
        if (mRetencyPlacmentId != null && !mRetencyPlacmentId.equals("")) {
            return true;
        } else {
            MNGDebugLog.e(TAG, "verify your ids");
            return false;
        }
    }
}

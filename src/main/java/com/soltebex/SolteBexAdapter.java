package com.soltebex;

import android.content.Context;

import com.soltebex.global.MNGConstants;
import com.soltebex.listener.MNGBannerListener;
import com.soltebex.listener.MNGInterstitialListener;
import com.soltebex.listener.MNGNativeListener;
import com.soltebex.util.MNGDebugLog;
import com.soltebex.util.MNGFrame;
import com.soltebex.util.MNGPreference;
import com.soltebex.util.SolteBexType;
import com.soltebex.util.MNGParameter;

import java.util.HashMap;

/**
 * One ad network behind the mediation. The factory sets the kind of ad and the listeners, then
 * asks for one ad; the adapter answers exactly once (load, failure or its own timeout).
 */
public abstract class SolteBexAdapter {

    /** The ad server's parameters from the dispatcher, plus its "timeout" and "priority". */
    protected HashMap<String, String> mParameters;
    protected Context mContext;
    /** Time in milliseconds the network gets to answer. */
    protected int mTimeOut = MNGConstants.DEFAULT_TIME_OUT;
    /** Timeout the factory's caller asked for, in milliseconds; it wins over the dispatcher's. */
    int mFactoryTimeOut = MNGConstants.VARIABLE_NOT_SET;
    protected SolteBexType mAdsType;
    protected MNGBannerListener mBannerListener;
    protected MNGInterstitialListener mInterstitialListener;
    protected MNGNativeListener mNativeListener;

    public SolteBexAdapter(HashMap<String, String> params, Context context) {
        mParameters = params;
        mContext = context;
    }

    /** Sets mTimeOut: the caller's timeout, else the dispatcher's, else the default. */
    protected void checkTimeoutPriority() {
        if (mFactoryTimeOut > 0) {
            mTimeOut = mFactoryTimeOut;
            return;
        }
        String timeout = mParameters.get(MNGParameter.MNGTimeOut);
        try {
            mTimeOut = timeout != null && Integer.parseInt(timeout) > 0 ? Integer.parseInt(timeout) : MNGConstants.DEFAULT_TIME_OUT;
        } catch (NumberFormatException e) {
            MNGDebugLog.e("SolteBexAdapter", e.toString());
            mTimeOut = MNGConstants.DEFAULT_TIME_OUT;
        }
    }

    public boolean createBanner(MNGFrame frame, MNGPreference preference) {
        return false;
    }

    public boolean createInterstitial(MNGPreference preference, boolean autoLoadInterstitial) {
        return false;
    }

    public boolean createNative(MNGPreference preference) {
        return false;
    }

    public boolean displayInterstitial() {
        return false;
    }

    public boolean isInterstitialReady() {
        return false;
    }

    public void releaseMemory() {
        mBannerListener = null;
        mInterstitialListener = null;
        mNativeListener = null;
    }

    void setAdsType(SolteBexType type) {
        mAdsType = type;
    }

    void setBannerListener(MNGBannerListener listener) {
        mBannerListener = listener;
    }

    void setInterstitialListener(MNGInterstitialListener listener) {
        mInterstitialListener = listener;
    }
}

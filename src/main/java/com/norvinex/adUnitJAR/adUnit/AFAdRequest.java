package com.norvinex.adUnitJAR.adUnit;

import android.content.Context;

/** A request for a modal ad, queued until the ad unit can serve it. */
public class AFAdRequest {

    public enum AFAdSDKRequestStatus {
        CREATED, QUEUED, DEQUEUED, TREATED
    }

    private Ad.AFFlatAdType mFlatType;
    private AFAdSDKRequestStatus mReqStatus;

    public AFAdRequest(Context context) {
    }

    public AFAdRequest setFlatType(Ad.AFFlatAdType flatType) {
        mFlatType = flatType;
        return this;
    }

    public Ad.AFFlatAdType getFlatType() {
        return mFlatType;
    }

    public AFAdRequest setReqStatus(AFAdSDKRequestStatus reqStatus) {
        mReqStatus = reqStatus;
        return this;
    }
}

package com.norvinex.adUnitJAR.sdkimpl;

/** Why an ad could not be shown; value() is its code in the reports. */
public enum AFAdSDKMissedOpportunity {
    AFAdSDKMissedOpportunityNone(0), AFAdSDKMissedOpportunityCappingViewsAppidGlobal(1),
    AFAdSDKMissedOpportunityCappingViewsCampaignidGlobal(2), AFAdSDKMissedOpportunityCappingViewsFormatGlobal(3);

    private final int mValue;

    AFAdSDKMissedOpportunity(int value) {
        mValue = value;
    }

    public int value() {
        return mValue;
    }
}

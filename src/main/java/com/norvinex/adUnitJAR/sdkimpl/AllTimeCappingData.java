package com.norvinex.adUnitJAR.sdkimpl;

import com.norvinex.appbooster.jar.af_Log;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/*
 * Modal ad display capping management
 * ------------
 * ALL TIME DATA, DESTINED TO BE STORED PERSISTENTLY
 */

class AllTimeCappingData implements Serializable {

	/**
	 * Per-campaign view counts with no time limit, kept across sessions through serialization.
	 */
	static final long serialVersionUID = 1L;

	// Display capping data (all time)

    Map<Long, Long> mAllTimeCampaignViews = new HashMap<Long, Long>(); // key: campaign ID ; value = total number of views

    // -----

    // Constructor

    AllTimeCappingData() {
    	mAllTimeCampaignViews.clear();
    }

    // Reset all-time viewing data

    void reset() {
    	af_Log.d("AFAdSDK.DefaultAFAdSDK", "Capping: reset all-time data");

    	mAllTimeCampaignViews.clear();
    }

    // Check data

    void check() {
    	// A deserialized instance may carry a null map, so call this after loading and before any
    	// other method.
    	if (mAllTimeCampaignViews == null) {
    		mAllTimeCampaignViews = new HashMap<Long, Long>();
    	}
    }

    // All time campaign views

    long getViewsForCampaign(long nCampaignId) {
    	// A campaign never seen counts as 0 views.
    	return (mAllTimeCampaignViews.containsKey(nCampaignId) ? mAllTimeCampaignViews.get(nCampaignId) : 0);
    }

    void addViewForCampaign(long nCampaignId) {
    	if (mAllTimeCampaignViews.containsKey(nCampaignId)) {
    		mAllTimeCampaignViews.put(nCampaignId, mAllTimeCampaignViews.get(nCampaignId) + 1);
    	} else {
    		mAllTimeCampaignViews.put(nCampaignId, 1L);
    	}

    	af_Log.d("AFAdSDK.DefaultAFAdSDK", "Capping: added view for campaign " + nCampaignId + ", total now: " + mAllTimeCampaignViews.get(nCampaignId));
    }
}

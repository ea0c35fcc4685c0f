package com.norvinex.adUnitJAR.sdkimpl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/*
 * Modal ad display capping management
 * ------------
 * MISSED OPPORTUNITY DATA, DESTINED TO BE STORED PERSISTENTLY
 */

class MissedOpportunitiesData implements Serializable {

	/**
	 * Missed-opportunity state kept across sessions through serialization.
	 */
	static final long serialVersionUID = 1L;

	public boolean mGlobalMissedOpportunity;
	public long mReenableTime;
	public List<TrackedEvent> mPendingMissedOpportunities = new ArrayList<TrackedEvent>(); // Missed opportunities that have yet to be resent
	/**
	 * Events move here from the pending list while their request is in transit.
	 */
	public List<TrackedEvent> mSendingMissedOpportunities = new ArrayList<TrackedEvent>(); // Missed opportunities for which the request is in transit
	/**
	 * Keyed by campaign as a String, not a long.
	 */
	public HashMap<String, AFAdSDKMissedOpportunity> mLastTypeForCampaign = new HashMap<String, AFAdSDKMissedOpportunity>(); // Last missed opportunity type for each campaign

	// -----

	public void check() {
		// Deserialized instances may hold null collections, so call this after loading.
		if (mPendingMissedOpportunities == null) {
			mPendingMissedOpportunities = new ArrayList<TrackedEvent>();
		}

		if (mSendingMissedOpportunities == null) {
			mSendingMissedOpportunities = new ArrayList<TrackedEvent>();
		}

		if (mLastTypeForCampaign == null) {
			mLastTypeForCampaign = new HashMap<String, AFAdSDKMissedOpportunity>();
		}
	}

}

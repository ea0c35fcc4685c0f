/*
 * Counts how many times each ad format and each app has been shown today, in a serializable object
 * for persistent storage. Each getter and adder first compares the current calendar year and day
 * of year with the stored ones. When either differs, it records the new day and clears both maps,
 * so counts restart on the first access after the day changes, not on a schedule. Missing keys
 * read as 0, and the first add stores 1.
 */
package com.norvinex.adUnitJAR.sdkimpl;

import com.norvinex.adUnitJAR.adUnit.Ad;
import com.norvinex.appbooster.jar.af_Log;

import java.io.Serializable;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/*
 * Modal ad display capping management
 * ------------
 * DAILY DATA, DESTINED TO BE STORED PERSISTENTLY
 */

class DailyCappingData implements Serializable {

	static final long serialVersionUID = 1L;

	// Display capping data (daily data)

    Map<Ad.AFFlatAdType, Long> mDailyAdFormatViews = new HashMap<Ad.AFFlatAdType, Long>(); // key: ad format ; value = total number of views
    Map<Long, Long> mDailyAppViews = new HashMap<Long, Long>(); // key: app ID ; value = total number of views
    /**
     * The stored day starts as the construction day; a deserialized object keeps its saved day, so
     * stale counts are cleared on first access.
     */
    long mCurrentYear = Calendar.getInstance().get(Calendar.YEAR);
    long mCurrentDayOfYear = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);

    // -----

    // Constructor

    DailyCappingData() {
    	mDailyAdFormatViews.clear();
    	mDailyAppViews.clear();
    }

    // Reset daily viewing data

    void reset() {
    	af_Log.d("AFAdSDK.DefaultAFAdSDK", "Capping: reset daily data");

    	mDailyAdFormatViews.clear();
    	mDailyAppViews.clear();
    }

    // Check data

    void check() {
    	// Restores any map left null, for example in a deserialized object without it, so the
    	// lookups below do not throw.
    	if (mDailyAdFormatViews == null) {
    		mDailyAdFormatViews = new HashMap<Ad.AFFlatAdType, Long>();
    	}

    	if (mDailyAppViews == null) {
    		mDailyAppViews = new HashMap<Long, Long>();
    	}
    }

    // Daily ad flat type views

    long getViewsForFlatAdType(Ad.AFFlatAdType nType) {
    	long nCurrentYear = Calendar.getInstance().get(Calendar.YEAR);
    	long nCurrentDayOfYear = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);

    	// Both fields are compared because the day of year alone repeats each year: moving from
    	// day 365 of one year to day 1 of the next triggers reset, which also clears the app
    	// counts.
    	if ((nCurrentYear != mCurrentYear) || (nCurrentDayOfYear != mCurrentDayOfYear)) {
    		mCurrentYear = nCurrentYear;
    		mCurrentDayOfYear = nCurrentDayOfYear;
    		af_Log.d("AFAdSDK.DefaultAFAdSDK", "Capping: new day");
    		reset();
    	}

    	// An absent format reads as 0 without adding an entry.
    	return (mDailyAdFormatViews.containsKey(nType) ? mDailyAdFormatViews.get(nType) : 0);
    }

    void addViewForFlatAdType(Ad.AFFlatAdType nType) {
    	long nCurrentYear = Calendar.getInstance().get(Calendar.YEAR);
    	long nCurrentDayOfYear = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);

    	if ((nCurrentYear != mCurrentYear) || (nCurrentDayOfYear != mCurrentDayOfYear)) {
    		mCurrentYear = nCurrentYear;
    		mCurrentDayOfYear = nCurrentDayOfYear;
    		af_Log.d("AFAdSDK.DefaultAFAdSDK", "Capping: new day");
    		reset();
    	}

    	// The first view of a format stores 1; later views add one to the stored total.
    	if (mDailyAdFormatViews.containsKey(nType)) {
    		mDailyAdFormatViews.put(nType, mDailyAdFormatViews.get(nType) + 1);
    	} else {
    		mDailyAdFormatViews.put(nType, 1L);
    	}

    	af_Log.d("AFAdSDK.DefaultAFAdSDK", "Capping: added view for ad type " + nType + ", total now: " + mDailyAdFormatViews.get(nType));
    }

    // Daily app views

    long getViewsForApp(long nAppId) {
    	long nCurrentYear = Calendar.getInstance().get(Calendar.YEAR);
    	long nCurrentDayOfYear = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);

    	if ((nCurrentYear != mCurrentYear) || (nCurrentDayOfYear != mCurrentDayOfYear)) {
    		mCurrentYear = nCurrentYear;
    		mCurrentDayOfYear = nCurrentDayOfYear;
    		af_Log.d("AFAdSDK.DefaultAFAdSDK", "Capping: new day");
    		reset();
    	}

    	return (mDailyAppViews.containsKey(nAppId) ? mDailyAppViews.get(nAppId) : 0);
    }

    void addViewForApp(long nAppId) {
    	long nCurrentYear = Calendar.getInstance().get(Calendar.YEAR);
    	long nCurrentDayOfYear = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);

    	if ((nCurrentYear != mCurrentYear) || (nCurrentDayOfYear != mCurrentDayOfYear)) {
    		mCurrentYear = nCurrentYear;
    		mCurrentDayOfYear = nCurrentDayOfYear;
    		af_Log.d("AFAdSDK.DefaultAFAdSDK", "Capping: new day");
    		reset();
    	}

    	if (mDailyAppViews.containsKey(nAppId)) {
    		mDailyAppViews.put(nAppId, mDailyAppViews.get(nAppId) + 1);
    	} else {
    		mDailyAppViews.put(nAppId, 1L);
    	}

    	af_Log.d("AFAdSDK.DefaultAFAdSDK", "Capping: added view for app " + nAppId + ", total now: " + mDailyAppViews.get(nAppId));
    }
}

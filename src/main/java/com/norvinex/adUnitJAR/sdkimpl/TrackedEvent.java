/*
 * Serializable record of an event type code and its parameter map, stamped with its creation time.
 */
package com.norvinex.adUnitJAR.sdkimpl;

import java.io.Serializable;
import java.util.Map;

class TrackedEvent implements Serializable {

	static final long serialVersionUID = 1L;

	// Tracked events

    int mEventType;
    long mTimestamp;
    Map<String, String> mParameters;

    //  Constructor

    TrackedEvent(int nEventType, Map<String, String> parameters) {
    	mEventType = nEventType;
    	// Whole seconds since the epoch: the milliseconds are divided by 1000 and truncated.
    	mTimestamp = System.currentTimeMillis() / 1000;
    	// The map is kept by reference, not copied.
    	mParameters = parameters;
    }

    // Accessors

    int getEventType() {
    	return mEventType;
    }

    long getTimestamp() {
    	return mTimestamp;
    }

    Map<String, String> getParameters() {
    	return mParameters;
    }
}

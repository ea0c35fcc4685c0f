/*
 * Serializable pair of an advertised app's ID and package name, set once in the constructor and
 * read through the two accessors.
 */
package com.norvinex.adUnitJAR.sdkimpl;

import java.io.Serializable;

class TrackedAppInstall implements Serializable {

	static final long serialVersionUID = 1L;

	// Tracked app install

    long mAppId;
    String mAppPackageName;

    //  Constructor

    TrackedAppInstall(long appId, String appPackageName) {
    	mAppId = appId;
    	mAppPackageName = appPackageName;
    }

    // Accessors

    long getAppId() {
    	return mAppId;
    }

    String getAppPackageName() {
    	return mAppPackageName;
    }
}

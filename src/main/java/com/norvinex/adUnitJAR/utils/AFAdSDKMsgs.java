/*
 * Keeps each log text of the ad SDK with its constant. getDescription returns it unchanged, so
 * callers format the texts that have placeholders themselves.
 */
package com.norvinex.adUnitJAR.utils;

/** The ad SDK's log messages; some are formats. */
public enum AFAdSDKMsgs {
    /**
     * Placeholders follow String.format rules; formatting this with "count" and "3" gives "count =
     * 3".
     */
    AFSDKGenericVarValueAsString("%s = %s"),
    AFSDKMsgNumberOfAds("Number of ads: %d"),
    AFSDKMsgMaxDownloadFailedTriesExcceded("Ad unit download failed %d times, giving up"),
    AFSDKMsgAdRequestRemovedFromQueue("Ad request of type %s removed from queue"),
    AFSDKMsgJSONParseResultedInNullObject("Parsing the ad unit gave no object"),
    AFSDKMsgInitializingAdUnitLib("Initializing ad unit library"),
    /**
     * Ends in a separator so the exception text can be appended.
     */
    AFSDKMsgExceptionDuringDownload("Exception during download: "),
    AFSDKMsgNoURLReachability("ad unit server not reachable"),
    AFSDKMsgTryingAdUnitDownload("Trying ad unit download"),
    AFSDKMsgDownloadFailed("Ad unit download failed. "),
    AFSDKMsgRemoveFromEmptyAdRequestQueue("Removing from an empty ad request queue");

    private final String mDescription;

    AFAdSDKMsgs(String description) {
        mDescription = description;
    }

    public String getDescription() {
        return mDescription;
    }
}

/*
 * Builds the ad-unit download URL by substituting values into a fixed query-string template.
 * Callers record placeholder and value pairs on the shared instance with replaceParam. generateURL
 * applies every recorded pair to a fresh copy of the template, so values may be set in any order
 * and the URL rebuilt at any time.
 */
package com.norvinex.adUnitJAR.utils;

import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

/** The ad-unit download URL: a template whose [PLACEHOLDER]s are filled in one by one. */
public class AFURL {

    /**
     * Each bracketed token is replaced literally, and a placeholder that was never given a value
     * stays in the URL as written.
     */
    private static final String TEMPLATE = "https://sdk.adservice.example/ws/adunit/get.php?token=[SDK_TOKEN]"
            + "&sdkv=[SDK_VERSION]&auv=[ADUNIT_VERSION]&debug=[ADUNIT_DEBUG]&appv=[APP_VERSION]&lang=[DEVICE_LANG]"
            + "&date=[DEVICE_DATE]&brand=[DEVICE_BRAND]&model=[DEVICE_ID_MODEL]&density=[DEVICE_SCREEN_DENSITY]"
            + "&type=[DEVICE_TYPE]&deviceid=[DEVICE_ID]&isadid=[DEVICE_ID_IS_ADVERTISER_ID]&os=[DEVICE_OS]"
            + "&operator=[NETWORK_PROVIDER]&net=[NETWORK_TYPE]&subnet=[NEWORK_SUBTYPE]&roaming=[NETWORK_IS_ROAMING]";

    private static AFURL sInstance;
    /**
     * Insertion order is kept, so replacements run in the order placeholders were first set;
     * setting the same placeholder again overwrites its value without moving it.
     */
    private final Map<String, String> mParams = new LinkedHashMap<String, String>();

    /**
     * Synchronized so that two first callers cannot each create an instance.
     */
    public static synchronized AFURL getInstance() {
        if (sInstance == null)
            sInstance = new AFURL();
        return sInstance;
    }

    public synchronized void replaceParam(String placeholder, String value) {
        mParams.put(placeholder, value);
    }

    public synchronized String generateURL() {
        String url = TEMPLATE;
        // A null value becomes an empty string, and every value is URI-encoded before
        // substitution, so "en US" goes in as "en%20US".
        for (Map.Entry<String, String> param : mParams.entrySet())
            url = url.replace(param.getKey(), Uri.encode(param.getValue() == null ? "" : param.getValue()));
        return url;
    }
}

/*
 * Static helpers for the ad unit: the format code used in tracking, the shared call-to-action
 * label, Play Store links carrying a referrer, and Gson-based JSON conversion and debug logging.
 * The action text is shared static state that an explicit setting protects from later defaults.
 */
package com.norvinex.adUnitJAR.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.norvinex.adUnitJAR.adUnit.Ad;
import com.norvinex.appbooster.jar.af_Log;

/** Helpers of the ad SDK: texts of the ad views, store links, JSON logging. */
public class AFUtils {

    private static final String CLASS_TAG = "AFAdSDK.AFUtils";
    private static String sActionButtonText = "Install";
    /**
     * True only while the current text came from a non-default call; this flag is what stops a
     * default from overwriting it.
     */
    private static boolean sActionButtonTextSet;

    /** The code of an ad format in tracked events: the flat type's value. */
    public static int getEventAdFormat(Ad.AFFlatAdType flatType) {
        return flatType == null ? 0 : flatType.value();
    }

    public static String getActionButtonText() {
        return sActionButtonText;
    }

    /** Sets the call-to-action text; a default never replaces one already set. */
    public static void setDefaultActionButtonText(String text, boolean isDefault) {
        // Example: an explicit "Get" sets the flag, a later default "Install" is skipped, and a
        // later explicit "Play" replaces "Get" and keeps the flag set. A null text changes
        // nothing.
        if (text != null && (!isDefault || !sActionButtonTextSet)) {
            sActionButtonText = text;
            sActionButtonTextSet = !isDefault;
        }
    }

    public static String getFreePriceText() {
        return "Free";
    }

    public static String getDestinationURL(Context context, long appId, String packageName, Ad.AFFlatAdType flatType, long campaignId) {
        // The referrer is encoded as one value, so its inner & and = do not split the market URL's
        // query. With appId 5, campaign 7 and a null type, this gives
        // referrer=appid%3D5%26campaignid%3D7%26format%3D0.
        return "market://details?id=" + packageName + "&referrer=" + Uri.encode("appid=" + appId + "&campaignid=" + campaignId
                + "&format=" + getEventAdFormat(flatType));
    }

    public static void launchAppInStore(Context context, long appId, String packageName, Ad.AFFlatAdType flatType, long campaignId) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getDestinationURL(context, appId, packageName, flatType, campaignId)));
        // Starting an activity from a context that is not an Activity needs NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // If nothing handles the market link, startActivity throws; the error is logged and the
        // call returns normally.
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            af_Log.e(CLASS_TAG, "no store to open: " + e);
        }
    }

    public static void prettyPrintUglyJSonStr(String json) {
        // Checked first so that no JSON parsing happens when debug logging is off.
        if (af_Log.m_logDebugMessages) {
            try {
                af_Log.d(CLASS_TAG, new GsonBuilder().setPrettyPrinting().create().toJson(JsonParser.parseString(json)));
            } catch (Exception e) {
                // Text that does not parse as JSON is logged unformatted.
                af_Log.d(CLASS_TAG, json);
            }
        }
    }

    public static String asJSonStr(Object object) {
        return new Gson().toJson(object);
    }

    public static boolean areLandscapeAdsAllowed() {
        return true;
    }
}

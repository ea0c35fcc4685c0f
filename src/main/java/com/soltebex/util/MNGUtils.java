/*
 * Static, stateless helpers that read the Context or the system on each call. They cover device
 * and network queries, date formatting and arithmetic, and a JSON syntax check. isMyServiceRunning
 * looks for MNGAnalyticsService by its class name.
 */
package com.soltebex.util;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.TypedValue;

import com.soltebex.service.MNGAnalyticsService;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Small helpers of the mediation: device, network, dates, JSON.
 */
public class MNGUtils {

    public static float convertDpToPixel(float dp, Context context) {
        // Uses the display density, so 50 dp at density 2.0 gives 100 pixels.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /** Whether the analytics upload service runs in this process. */
    public static boolean isMyServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches by fully qualified class name. Integer.MAX_VALUE asks for every running service
        // the system reports.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
            if (MNGAnalyticsService.class.getName().equals(service.service.getClassName()))
                return true;
        return false;
    }

    public static boolean isOnline(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // No active network, or one not yet connected, counts as offline.
        return info != null && info.isConnected();
    }

    /** "wifi", "2G", "3G", "4G" or "unknown". */
    public static String getNetworkClass(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // Checked first, so an absent or disconnected network gives "unknown" instead of reaching
        // the subtype switch.
        if (info == null || !info.isConnected())
            return "unknown";
        if (info.getType() == ConnectivityManager.TYPE_WIFI)
            return "wifi";
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4G";
            // Every mobile subtype not listed above, including unknown ones, is reported as 3G.
            default:
                return "3G";
        }
    }

    /** The first non-loopback IPv4 address of the device, or "". */
    public static String getLocalIpAddress() {
        try {
            // Stops at the first match in interface order. An exception, such as a null interface
            // list, falls through to the empty string.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
                for (InetAddress address : Collections.list(ni.getInetAddresses()))
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address)
                        return address.getHostAddress();
        } catch (Exception e) {
            MNGDebugLog.e("MNGUtils", e.toString());
        }
        return "";
    }

    /** The date in the given format, or "" for no date. */
    public static String getStringTimeStamp(String format, Date date) {
        // Locale.US keeps digits and month names independent of the device language.
        return date == null ? "" : new SimpleDateFormat(format, Locale.US).format(date);
    }

    public static long getDateDifferance(Date start, Date end, TimeUnit unit) {
        // Truncates toward zero, so 90 seconds in MINUTES gives 1. An end before the start gives a
        // negative value.
        return unit.convert(end.getTime() - start.getTime(), TimeUnit.MILLISECONDS);
    }

    public static String getAdvertisingId(Context context) {
        // Reads the id already stored in the mediation preferences; no lookup happens here.
        return new MNGSharedPreferences(context).getAdvertisingId();
    }

    /** Whether the text is a JSON object or array. */
    public static boolean isJSONValid(String text) {
        try {
            // Tries an object first, then an array. A plain value such as a number or quoted
            // string fails both and gives false.
            new JSONObject(text);
            return true;
        } catch (Exception e) {
            try {
                new JSONArray(text);
                return true;
            } catch (Exception e2) {
                return false;
            }
        }
    }
}

package com.appnexus.opensdk;

import android.location.Location;

/** Stand-in for the AppNexus SDK: the location sent with requests. */
public class SDKSettings {
    private static Location sLocation;

    public static void setLocation(Location location) {
        sLocation = location;
    }
}

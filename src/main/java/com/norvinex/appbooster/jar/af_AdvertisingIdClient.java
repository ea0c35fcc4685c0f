package com.norvinex.appbooster.jar;

import android.content.Context;

/**
 * The device's advertising id, which only the Google Play services of a device give; this app
 * runs without them, so asking fails and the SDK falls back to its own device id.
 */
public class af_AdvertisingIdClient {

    public static class AdInfo {
        private final String mId;

        AdInfo(String id) {
            mId = id;
        }

        public String getId() {
            return mId;
        }
    }

    public static AdInfo getAdvertisingIdInfo(Context context) throws Exception {
        throw new IllegalStateException("Google Play services not available");
    }
}

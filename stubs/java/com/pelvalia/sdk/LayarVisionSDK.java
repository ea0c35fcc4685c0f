package com.pelvalia.sdk;

import android.app.Activity;
import android.widget.Toast;

/** Stand-in for the Layar vision (AR) SDK: no camera engine here, so it says so. */
public class LayarVisionSDK {

    public static void initialize(Activity activity, String consumerKey, String consumerSecret) {}

    public static void startLayarVisionActivity(Activity activity) {
        Toast.makeText(activity, "AR vision not available", Toast.LENGTH_SHORT).show();
    }
}

/* Stand-in for the push/engagement SDK's agent: takes screens, events, jobs and app info, and records nothing. */
package com.ubikod.capptain.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.ubikod.capptain.CapptainConfiguration;

/**
 * Each method is empty and sends nothing, unlike the real agent, which reports these calls to its
 * service.
 */
public class CapptainAgent {
    private static CapptainAgent sInstance;

    public static synchronized CapptainAgent getInstance(Context context) {
        if (sInstance == null)
            sInstance = new CapptainAgent();
        return sInstance;
    }

    public void configure(CapptainConfiguration configuration) {
    }

    public void startActivity(Activity activity, String activityName, Bundle extras) {
    }

    public void endActivity() {
    }

    public void sendEvent(String eventName, Bundle extras) {
    }

    public void startJob(String jobName, Bundle extras) {
    }

    public void endJob(String jobName) {
    }

    public void sendError(String errorName, Bundle extras) {
    }

    public void sendAppInfo(Bundle appInfo) {
    }
}

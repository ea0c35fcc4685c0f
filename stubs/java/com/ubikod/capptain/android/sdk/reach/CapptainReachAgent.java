/* Stand-in for the push SDK's reach agent: keeps the registered notifiers; no push ever arrives. */
package com.ubikod.capptain.android.sdk.reach;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class CapptainReachAgent {
    private static CapptainReachAgent sInstance;
    private final Map<String, CapptainDefaultNotifier> mNotifiers = new HashMap<String, CapptainDefaultNotifier>();

    public static synchronized CapptainReachAgent getInstance(Context context) {
        if (sInstance == null)
            sInstance = new CapptainReachAgent();
        return sInstance;
    }

    public void registerNotifier(CapptainDefaultNotifier notifier, String... categories) {
        for (String category : categories)
            mNotifiers.put(category, notifier);
    }
}

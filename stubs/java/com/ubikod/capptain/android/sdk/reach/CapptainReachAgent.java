/*
 * Stand-in for the push SDK's reach agent: keeps the registered notifiers. No push server exists;
 * a push reaches the app only through pushReceived, called by the host, which does what the SDK
 * does on arrival: the category's notifier may block it, else it is posted.
 */
package com.ubikod.capptain.android.sdk.reach;

import android.app.Notification;
import android.app.NotificationManager;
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

    /** A push of the given category arrived; true when it was shown. */
    public boolean pushReceived(String category, int id, Notification notification) {
        CapptainDefaultNotifier notifier = mNotifiers.get(category);
        if (notifier == null || !notifier.onNotificationPrepared(notification, new CapptainReachInteractiveContent()))
            return false;
        ((NotificationManager) notifier.mContext.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
        return true;
    }
}

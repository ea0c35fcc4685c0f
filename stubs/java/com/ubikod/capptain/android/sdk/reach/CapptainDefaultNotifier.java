/* Stand-in for the push SDK's notifier base: the app overrides where in-app pushes show and whether one may be shown. */
package com.ubikod.capptain.android.sdk.reach;

import android.app.Notification;
import android.content.Context;

public class CapptainDefaultNotifier {
    protected final Context mContext;

    public CapptainDefaultNotifier(Context context) {
        mContext = context;
    }

    protected int getOverlayLayoutId(String category) {
        return 0;
    }

    public Integer getOverlayViewId(String category) {
        return null;
    }

    public Integer getInAppAreaId(String category) {
        return null;
    }

    /** True lets the prepared notification show. */
    protected boolean onNotificationPrepared(Notification notification, CapptainReachInteractiveContent content)
            throws RuntimeException {
        return true;
    }

}

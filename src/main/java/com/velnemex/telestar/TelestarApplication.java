package com.velnemex.telestar;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.soltebex.SolteBexFactory;

/**
 * The application: gives the app context to the model, holds the current session and knows
 * when the whole app went to the background (no activity of it started any more).
 */
public class TelestarApplication extends Application {

    /** What lasts from one launch of the main screen to the next. */
    public static class Session {
        /** The audio fingerprint may start in this session. */
        public boolean shouldStartTDF = true;
    }

    private static Context sContext;
    private static Session sSession = new Session();
    private static boolean sBackgrounded;
    private int mStartedActivities;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
        SolteBexFactory.initialize(this, "YOUR_APP_ID");
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            public void onActivityStarted(Activity activity) {
                mStartedActivities++;
            }

            public void onActivityStopped(Activity activity) {
                if (--mStartedActivities == 0 && !activity.isFinishing())
                    sBackgrounded = true;
            }

            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
            public void onActivityResumed(Activity activity) {}
            public void onActivityPaused(Activity activity) {}
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            public void onActivityDestroyed(Activity activity) {}
        });
    }

    public static Context getAppContext() {
        return sContext;
    }

    public static void startNewSession() {
        sSession = new Session();
    }

    public static Session getSession() {
        return sSession;
    }

    public static boolean isBackgrounded() {
        return sBackgrounded;
    }

    public static void setIsBackgrounded(boolean backgrounded) {
        sBackgrounded = backgrounded;
    }
}

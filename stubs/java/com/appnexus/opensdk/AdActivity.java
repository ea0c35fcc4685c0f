package com.appnexus.opensdk;

import android.app.Activity;

/** Stand-in for the AppNexus SDK's full-screen ad activity (the stand-in shows a dialog instead). */
public class AdActivity extends Activity {

    /** What an interstitial shows while it is on screen. */
    public interface AdActivityImplementation {
    }
}

package com.velnemex.telestar.ui.popups;

import static com.soltebex.SolteBexFactoryTest.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.StubServer;
import stubs.ads.AdServers;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdsViewerActivityTest {

    @BeforeClass
    public static void servers() throws Exception {
        AdServers.register();
        StubServer.start();
    }

    @After
    public void fill() {
        System.clearProperty("stubs.ads.nofill");
    }

    @Test
    public void showsTheInterstitialAndClosesWhenItIsDismissed() throws Exception {
        final Dialog before = ShadowDialog.getLatestDialog();
        final InterstitialAdsViewerActivity activity = Robolectric.buildActivity(InterstitialAdsViewerActivity.class).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Dialog ad = ShadowDialog.getLatestDialog();
                return ad != null && ad != before && ad.isShowing();
            }
        });
        assertFalse(activity.isFinishing());
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closesWhenNoNetworkFills() throws Exception {
        System.setProperty("stubs.ads.nofill", "dfp,fb,appnexus,retency");
        final InterstitialAdsViewerActivity activity = Robolectric.buildActivity(InterstitialAdsViewerActivity.class).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }
}

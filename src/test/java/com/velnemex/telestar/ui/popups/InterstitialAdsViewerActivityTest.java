/*
 * Checks InterstitialAdsViewerActivity against the ad handlers that AdServers registers and
 * StubServer serves, both set up once for the class. The system property stubs.ads.nofill lists
 * the networks whose handler answers with no ad; a test sets it before building the activity, and
 * the After hook clears it so one test's list never carries into the next. Under the tablet
 * qualifier the ad is a dialog that closes the activity when dismissed. Under the default
 * configuration the fallback is an AFSushiView added to the content view, whose close control
 * finishes the activity and whose shown event is uploaded.
 */
package com.velnemex.telestar.ui.popups;

import static com.soltebex.SolteBexFactoryTest.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.norvinex.adUnitJAR.display.AFSushiView;
import com.velnemex.telestar.StandIn;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.json.JSONArray;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.StubServer;
import stubs.ads.AdServers;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdsViewerActivityTest {

    /**
     * Registered and started once for the whole class; nothing here stops the server, so it stays
     * up for every test.
     */
    @BeforeClass
    public static void servers() throws Exception {
        AdServers.register();
        StubServer.start();
    }

    @After
    public void fill() {
        // Clears the no-fill list after each test, so every test starts with the property absent.
        System.clearProperty("stubs.ads.nofill");
    }

    /** Tablets' placement: the bundled ad SDK has no place in it. */
    @Test
    @Config(qualifiers = "sw720dp")
    public void showsTheInterstitialAndClosesWhenItIsDismissed() throws Exception {
        // The latest dialog from before the activity existed is kept, so a dialog left over from
        // an earlier test cannot end the wait.
        final Dialog before = ShadowDialog.getLatestDialog();
        final InterstitialAdsViewerActivity activity = Robolectric.buildActivity(InterstitialAdsViewerActivity.class).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Dialog ad = ShadowDialog.getLatestDialog();
                // Only a dialog that is new and actually showing counts as the ad.
                return ad != null && ad != before && ad.isShowing();
            }
        });
        assertFalse(activity.isFinishing());
        // Dismissing the dialog posts work to the main looper, and idling the looper runs it; only
        // after that must the activity be finishing.
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "sw720dp")
    public void closesWhenNoNetworkFills() throws Exception {
        // With all four named networks answering no fill, the activity is expected to finish on
        // its own, with no dismissal from the test.
        System.setProperty("stubs.ads.nofill", "dfp,fb,appnexus,retency");
        final InterstitialAdsViewerActivity activity = Robolectric.buildActivity(InterstitialAdsViewerActivity.class).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }

    /** Phones' placement: with the other networks empty, the bundled ad SDK shows its modal ad and reports it. */
    @Test
    public void bundledSdkShowsItsModalAdWhenTheOtherNetworksHaveNoFill() throws Exception {
        // Same no-fill list as the test above, but without the tablet qualifier, so the fallback
        // view is shown instead of finishing.
        System.setProperty("stubs.ads.nofill", "dfp,fb,appnexus,retency");
        final InterstitialAdsViewerActivity activity = Robolectric.buildActivity(InterstitialAdsViewerActivity.class).setup().get();
        final ViewGroup content = activity.findViewById(android.R.id.content);
        // The ad is recognised as an AFSushiView that is the last child of android.R.id.content,
        // drawn above the activity's own layout.
        StandIn.waitFor(() -> content.getChildAt(content.getChildCount() - 1) instanceof AFSushiView);
        assertFalse(activity.isFinishing());
        ArrayList<View> close = new ArrayList<View>();
        // The close control is found by its visible text, Close, and the first match is clicked.
        content.findViewsWithText(close, "Close", View.FIND_VIEWS_WITH_TEXT);
        close.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // its "shown" event (100) for the ad's app reaches the ad unit's server
        StandIn.waitFor(() -> {
            // Each poll copies the recorded uploads into an array and loops over that copy, not
            // the live collection.
            for (String upload : AdServers.AD_UNIT_EVENTS.toArray(new String[0])) {
                // Each upload is a JSON array of event objects; the wait ends at the first object
                // whose e is 100 and whose ta is "910001".
                JSONArray events = new JSONArray(upload);
                for (int i = 0; i < events.length(); i++)
                    if (events.getJSONObject(i).getInt("e") == 100 && events.getJSONObject(i).getString("ta").equals("910001"))
                        return true;
            }
            // No matching event yet, so waitFor polls again.
            return false;
        });
    }
}

/*
 * Robolectric tests of SolteBexFactory's ad mediation against the stub ad servers. They cover
 * banners falling through networks with no fill, the bundled SDK serving last, locking and capping
 * of interstitial placements, refusal of unknown placements, and the event uploads. Listeners
 * write their outcome into mResult, and result() polls until it is set, advancing the main looper
 * so callbacks run. The stubs.ads.nofill property lists the networks answering with no fill.
 */
package com.soltebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.ads.AdView;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.norvinex.adUnitJAR.sdk.AFAdSDK;
import com.norvinex.adUnitJAR.sdk.AFAdSDKSashimiView;
import com.norvinex.adUnitJAR.sdkimpl.DefaultAFAdSDK;
import com.soltebex.listener.MNGBannerListener;
import com.soltebex.listener.MNGInterstitialListener;
import com.soltebex.util.MNGFrame;
import com.velnemex.telestar.StandIn;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.StubServer;
import stubs.ads.AdServers;

@RunWith(RobolectricTestRunner.class)
public class SolteBexFactoryTest {

    /**
     * One slot so the anonymous listeners can hand their outcome to the test; null means no
     * callback yet.
     */
    private final Object[] mResult = new Object[1];

    /**
     * Ad server stubs are registered and the stub server is started once for the whole class.
     */
    @BeforeClass
    public static void servers() throws Exception {
        AdServers.register();
        StubServer.start();
    }

    /**
     * Clears the no-fill list so one test's setting does not reach the next.
     */
    @After
    public void fill() {
        System.clearProperty("stubs.ads.nofill");
    }

    /**
     * Polls up to 300 times. Each step advances the main looper's clock by 100 ms and sleeps 50 ms
     * so other threads progress, about 30 s of looper time in all. A final check then fails with
     * "timed out".
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertTrue("timed out", condition.call());
    }

    /**
     * Requests a 320 by 50 banner for the placement, with listeners that store the loaded view or
     * the failure in mResult.
     */
    private SolteBexFactory banner(String placementId) {
        SolteBexFactory factory = new SolteBexFactory(RuntimeEnvironment.getApplication());
        factory.setPlacementId(placementId);
        factory.setBannerListener(new MNGBannerListener() {
            public void bannerDidLoad(View view) {
                mResult[0] = view;
            }

            public void bannerDidFail(Exception exception) {
                mResult[0] = exception;
            }
        });
        // Cleared before the request so result() waits for this request's callback, not an earlier
        // one.
        mResult[0] = null;
        factory.createBanner(new MNGFrame(320, 50));
        return factory;
    }

    private Object result() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return mResult[0] != null;
            }
        });
        return mResult[0];
    }

    @Test
    public void bannerComesFromFirstNetworkThatFillsAndIsRecorded() throws Exception {
        banner("/6562245/banner");
        // refreshable placement: the ad comes in its refreshing container
        assertTrue(((ViewGroup) result()).getChildAt(0) instanceof PublisherAdView);

        // With DFP reported as no fill, the same placement is served by Facebook's AdView instead.
        System.setProperty("stubs.ads.nofill", "dfp");
        banner("/6562245/banner");
        assertTrue(((ViewGroup) result()).getChildAt(0) instanceof AdView);

        // the second request's event: DFP had no fill, Facebook filled
        final JSONArray[] stack = new JSONArray[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Scans a copy of the uploads for this app's event whose stack has two entries; a
                // later match replaces an earlier one.
                for (String body : AdServers.EVENTS.toArray(new String[0])) {
                    JSONObject upload = new JSONObject(body);
                    JSONArray events = upload.getJSONArray("event");
                    for (int i = 0; i < events.length(); i++)
                        if (events.getJSONObject(i).getJSONArray("stack").length() == 2
                                && "YOUR_APP_ID".equals(upload.getString("appid")))
                            stack[0] = events.getJSONObject(i).getJSONArray("stack");
                }
                return stack[0] != null;
            }
        });
        // The stack lists the networks tried in order, each with the status it ended in.
        assertEquals("dfp", stack[0].getJSONObject(0).getString("adserver"));
        assertEquals("2", stack[0].getJSONObject(0).getString("status"));
        assertEquals("fb", stack[0].getJSONObject(1).getString("adserver"));
        assertEquals("1", stack[0].getJSONObject(1).getString("status"));
        // The ad request log must hold the placement with its slashes written as \/.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return AdServers.AD_REQUESTS.toString().contains("\"p\":\"\\/6562245\\/banner\"");
            }
        });
    }

    @Test
    public void bundledSdkServesItsBannerWhenTheOtherNetworksHaveNoFill() throws Exception {
        // Every other network reports no fill, leaving the bundled ad SDK to serve the banner.
        System.setProperty("stubs.ads.nofill", "dfp,fb,appnexus,retency");
        banner("/6562245/banner");
        // the ad SDK loads its ad unit within the adapter's timeout
        StandIn.waitFor(() -> mResult[0] != null);
        // The container's first child is the SDK's own view, and its app id is checked.
        AFAdSDKSashimiView ad = (AFAdSDKSashimiView) ((ViewGroup) mResult[0]).getChildAt(0);
        assertEquals(910002, ad.getAdAppId());
    }

    @Test
    public void cancellingPendingModalRequestsDropsThemAll() {
        // before the ad unit has loaded, modal requests wait in the SDK's queue
        DefaultAFAdSDK sdk = new DefaultAFAdSDK();
        sdk.requestModalAd(AFAdSDK.AFAdSDKModalType.AFAdSDKModalTypeSushi, RuntimeEnvironment.getApplication());
        sdk.requestModalAd(AFAdSDK.AFAdSDKModalType.AFAdSDKModalTypeSushi, RuntimeEnvironment.getApplication());
        // The first cancel finds pending requests and returns true; the queue is then empty, so
        // the second returns false.
        assertTrue(sdk.cancelAllPendingAdRequests(AFAdSDK.AFAdSDKModalType.AFAdSDKModalTypeSushi));
        assertFalse(sdk.cancelAllPendingAdRequests(AFAdSDK.AFAdSDKModalType.AFAdSDKModalTypeSushi));
    }

    @Test
    public void cappedPlacementServesEveryOtherInterstitial() throws Exception {
        // A fully set-up activity lets the interstitial show its dialog.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SolteBexFactory factory = new SolteBexFactory(activity);
        factory.setPlacementId("YOUR_MOBILE_INTERSTITIAL_PLACEMENT_ID");
        factory.setInterstitialListener(new MNGInterstitialListener() {
            public void interstitialDidLoad() {
                mResult[0] = "loaded";
            }

            public void interstitialDidFail(Exception exception) {
                mResult[0] = exception;
            }

            public void interstitialDisappear() {
                mResult[0] = "gone";
            }
        });
        factory.createInterstitial();
        // a second factory may not ask for the placement while the first one does
        SolteBexFactory other = new SolteBexFactory(activity);
        other.setPlacementId("YOUR_MOBILE_INTERSTITIAL_PLACEMENT_ID");
        final Exception[] locked = new Exception[1];
        other.setInterstitialListener(new MNGInterstitialListener() {
            public void interstitialDidLoad() {}

            public void interstitialDidFail(Exception exception) {
                locked[0] = exception;
            }

            public void interstitialDisappear() {}
        });
        // Made while the first request holds the placement; its failure is checked once the first
        // has loaded.
        other.createInterstitial();
        assertEquals("loaded", result());
        assertEquals("Placement Id is locked", locked[0].getMessage());
        // A loaded interstitial is on screen as a dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Reset before dismissing so result() waits for the disappear callback.
        mResult[0] = null;
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals("gone", result());

        mResult[0] = null;
        // A second interstitial on the same placement fails with a message mentioning capping.
        factory.createInterstitial();
        assertTrue(((Exception) result()).getMessage().contains("capped"));
    }

    @Test
    public void unknownPlacementIsRefused() throws Exception {
        // A placement the ad servers do not know fails with this message.
        banner("/no/such/placement");
        assertEquals("Wrong placement Id", ((Exception) result()).getMessage());
    }
}

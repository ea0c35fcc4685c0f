/*
 * Checks that, once the ad servers' answers set one-second tracking intervals, records are stored
 * and then uploaded together by the analytics upload service rather than one by one. record()
 * writes one ad request and one finished event for a fixed placement through the two analytics
 * managers.
 */
package com.soltebex.service;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.soltebex.SolteBexFactoryTest;
import com.soltebex.global.MNGConstants;
import com.soltebex.util.MNGEvent;
import com.soltebex.util.MNGEventAnalyticsManager;
import com.soltebex.util.MNGRequestAnalyticsManager;
import com.soltebex.util.MNGSharedPreferences;
import com.velnemex.telestar.StandIn;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;
import stubs.ads.AdServers;

@RunWith(RobolectricTestRunner.class)
public class MNGAnalyticsServiceTest {

    /**
     * A fixed name so this test's uploads can be picked out by placement.
     */
    private static final String PLACEMENT = "batched-placement";

    /** One ad request and its event, recorded as the mediation records them. */
    private static void record(Context app) {
        MNGRequestAnalyticsManager.getInstance().printRequest(PLACEMENT, app);
        MNGEvent event = new MNGEvent(app, PLACEMENT, MNGConstants.MNG_CREATE_BANNER, 0, -1, null);
        event.onEnd(MNGConstants.Tracking.EVENT_STATUS_OK);
        MNGEventAnalyticsManager.getInstance().printEvent(event, app);
    }

    @Test
    public void positiveIntervalUploadsStoredRecordsInBatches() throws Exception {
        // The stub servers are started here because this class has no class-level setup.
        AdServers.register();
        StubServer.start();
        System.setProperty("stubs.ads.interval", "1");
        try {
            final Context app = RuntimeEnvironment.getApplication();
            final MNGSharedPreferences preferences = new MNGSharedPreferences(app);
            // the first records go at once; the stand-in's answers ask for uploads every second
            record(app);
            SolteBexFactoryTest.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return preferences.getTrackingRequestsInterval() == 1 && preferences.getTrackingEventsInterval() == 1;
                }
            });
            // the app started its upload service, which the host runs
            StandIn.startServices();
            // The upload service is listed as running once the host has created it.
            assertTrue(preferences.isMNGServiceRuning());

            // the next records are stored, then uploaded together
            record(app);
            record(app);
            SolteBexFactoryTest.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    // Splitting on the placement marker yields three pieces when a body names the
                    // placement exactly twice, that is, two events in one upload. The request log
                    // must then count two requests, with n being 2.
                    for (String body : AdServers.EVENTS.toArray(new String[0]))
                        if (body.split("\"placementId\":\"" + PLACEMENT + "\"").length == 3)
                            return AdServers.AD_REQUESTS.toString().contains("{\"p\":\"" + PLACEMENT + "\",\"n\":2}");
                    return false;
                }
            });
        } finally {
            // Cleared even on failure so the one-second interval does not reach other tests.
            System.clearProperty("stubs.ads.interval");
        }
    }
}

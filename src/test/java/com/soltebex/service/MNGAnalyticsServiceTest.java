package com.soltebex.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.soltebex.SolteBexFactoryTest;
import com.soltebex.util.MNGSharedPreferences;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;
import stubs.ads.AdServers;

@RunWith(RobolectricTestRunner.class)
public class MNGAnalyticsServiceTest {

    @Test
    public void uploadsStoredRequestsAtTheDispatchersInterval() throws Exception {
        AdServers.register();
        StubServer.start();
        final MNGSharedPreferences preferences = new MNGSharedPreferences(RuntimeEnvironment.getApplication());
        preferences.setTrackingRequests("[{\"p\":\"service-placement\",\"n\":3}]");
        preferences.setTrackingRequestsInterval(2);
        Robolectric.buildService(MNGAnalyticsService.class).create();
        assertTrue(preferences.isMNGServiceRuning());

        SolteBexFactoryTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return AdServers.AD_REQUESTS.toString().contains("service-placement");
            }
        });
        // uploaded records are cleared; the stand-in asks for uploads as they come from now on
        SolteBexFactoryTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return preferences.getTrackingRequestsInterval() == -1;
            }
        });
        assertEquals("[]", preferences.getTrackingRequests());
    }
}

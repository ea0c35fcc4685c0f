/*
 * Checks the Free box helper in order: discovery over mDNS, activation with no pairing step, a
 * remote key, a zap that sends two messages, and live recording mode, each read from
 * FreeBox.received. The second test disconnects after activating and waits for the device list to
 * be replaced. It then checks that the rediscovered box is listed once.
 */
package com.velnemex.telestar.util.zapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velnemex.telestar.R;
import com.velnemex.telestar.model.TVChannel;
import com.velnemex.telestar.model.TVChannelLineup;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.boxes.FreeBox;

@RunWith(RobolectricTestRunner.class)
public class FreeZappingTest {

    @After
    public void tearDown() {
        if (ZappingHelper.getInstance() != null)
            ZappingHelper.getInstance().deactivate();
    }

    @Test
    public void findsTheBoxOverMdnsThenSendsKeyReportsChannelsAndRecording() throws Exception {
        // Clears messages left by an earlier test so the messages read below belong to this run.
        FreeBox.received.clear();
        // found over mDNS from the host's Wi-Fi address
        Zapping.start();
        final ZappingHelper helper = ZappingHelperFactory.createZappingHelper(Zapping.app(), "free");
        helper.activate();
        Zapping.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return helper.getDevices().size() > 0;
            }
        });
        ZappingDevice box = helper.getDevices().get(0);
        assertEquals(FreeBox.NAME, box.getName());

        // No pairing popup is handled here; polling getActiveDevice alone ends the activation
        // wait.
        helper.setActiveDevice(box, null);
        Zapping.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return helper.getActiveDevice() != null;
            }
        });
        box.showRemote(null);
        RemoteActivity remote = Robolectric.buildActivity(RemoteActivity.class, Zapping.started(null)).setup().get();
        remote.findViewById(R.id.buttonRemoteOK).performClick();
        assertEquals("2 28", Zapping.next(FreeBox.received));

        // Zapping this channel with number 12 must return true and send exactly two messages,
        // checked in order.
        assertTrue(TVChannel.createChannel(1, "TF1", TVChannelLineup.fallbackInstance(), 12).zap());
        assertEquals("2 59", Zapping.next(FreeBox.received));
        assertEquals("2 5a", Zapping.next(FreeBox.received));

        assertTrue(helper.allowsLiveRecording() && box.allowsLiveRecording());
        box.putInLiveRecordingMode();
        assertEquals("3 b2", Zapping.next(FreeBox.received));
    }

    @Test
    public void theBoxFoundAgainAfterADisconnectIsListedOnce() throws Exception {
        Zapping.start();
        final ZappingHelper helper = ZappingHelperFactory.createZappingHelper(Zapping.app(), "free");
        helper.activate();
        Zapping.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return helper.getDevices().size() > 0;
            }
        });
        helper.setActiveDevice(helper.getDevices().get(0), null);
        Zapping.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return helper.getActiveDevice() != null;
            }
        });
        // The list is compared by reference, so the wait ends when getDevices returns a new list
        // object, whatever its contents.
        final List<ZappingDevice> before = helper.getDevices();
        // Disconnecting starts the search again, which finds the same box.
        helper.setActiveDevice(null, null);
        Zapping.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return helper.getDevices() != before;
            }
        });
        // The same box found again must give one entry, not two.
        assertEquals(1, helper.getDevices().size());
    }
}

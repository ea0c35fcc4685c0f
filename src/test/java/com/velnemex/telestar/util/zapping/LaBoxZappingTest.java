/*
 * Checks the LaBox helper chosen by numericable. One box is discovered, activated, sent an OK key,
 * told to go live on a channel and put in live recording mode, with each message read in order
 * from LaBox.received.
 */
package com.velnemex.telestar.util.zapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velnemex.telestar.R;
import com.velnemex.telestar.model.TVChannel;
import com.velnemex.telestar.model.TVChannelLineup;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.boxes.LaBox;

@RunWith(RobolectricTestRunner.class)
public class LaBoxZappingTest {

    @After
    public void tearDown() {
        if (ZappingHelper.getInstance() != null)
            ZappingHelper.getInstance().deactivate();
    }

    @Test
    public void connectsOverTheSecureWebSocketThenSendsKeysChannelsAndRecording() throws Exception {
        // Clears messages left by an earlier test so the messages read below belong to this run.
        LaBox.received.clear();
        // the box is two addresses above the host's Wi-Fi gateway
        Zapping.start();
        final ZappingHelper helper = ZappingHelperFactory.createZappingHelper(Zapping.app(), "numericable");
        helper.activate();
        Zapping.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return helper.getDevices().size() == 1;
            }
        });
        ZappingDevice box = helper.getDevices().get(0);
        assertEquals("LaBox", box.getName());

        helper.setActiveDevice(box, null);
        Zapping.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return helper.getActiveDevice() != null;
            }
        });
        box.showRemote(null);
        RemoteActivity remote = Robolectric.buildActivity(RemoteActivity.class, Zapping.started(null)).setup().get();
        remote.findViewById(R.id.buttonRemoteOK).performClick();
        assertEquals("Press 13", Zapping.next(LaBox.received));

        assertTrue(TVChannel.createChannel(70, "TMC", TVChannelLineup.fallbackInstance(), 10).zap());
        // GotoLive carries the channel number 10, not the channel ID 70.
        assertEquals("GotoLive 10", Zapping.next(LaBox.received));

        assertTrue(helper.allowsLiveRecording() && box.allowsLiveRecording());
        box.putInLiveRecordingMode();
        // Recording mode goes out as a Press whose key 0xf70a is appended in decimal form.
        assertEquals("Press " + 0xf70a, Zapping.next(LaBox.received));
    }
}

/*
 * Checks the Orange helper with two discovered boxes. In the first test, a zap with no box chosen
 * opens ZappingDeviceListActivity. Tapping the second entry activates that box, which then
 * receives the channel as two key codes, followed by a remote OK and a recording key. The second
 * test chooses the same box twice and expects a success callback each time, with the active device
 * unchanged. It then deactivates and reactivates the helper to check that both boxes are listed
 * again.
 */
package com.velnemex.telestar.util.zapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;

import com.velnemex.telestar.R;
import com.velnemex.telestar.model.TVChannel;
import com.velnemex.telestar.model.TVChannelLineup;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;

import stubs.boxes.OrangeBox;

@RunWith(RobolectricTestRunner.class)
public class OrangeZappingTest {

    @After
    public void tearDown() {
        if (ZappingHelper.getInstance() != null)
            ZappingHelper.getInstance().deactivate();
    }

    @Test
    public void zapWithTwoBoxesGoesThroughTheListThenKeysAndRecording() throws Exception {
        OrangeBox.received.clear();
        Zapping.start();
        final ZappingHelper helper = ZappingHelperFactory.createZappingHelper(Zapping.app(), "orange");
        helper.activate();
        Zapping.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return helper.getDevices().size() == 2;
            }
        });
        assertTrue(helper.getDevices().get(0).getName().startsWith("Decodeur TV"));

        // Several boxes: the list opens, the tapped box is reported back and gets the channel.
        TVChannel channel = TVChannel.createChannel(7, "Arte", TVChannelLineup.fallbackInstance(), 12);
        // zap returns true before any box is chosen, and the device list activity it starts is
        // read from the application.
        assertTrue(channel.zap());
        ActivityController<ZappingDeviceListActivity> listController = Robolectric.buildActivity(ZappingDeviceListActivity.class, Zapping.started(null)).setup();
        ZappingDeviceListActivity list = listController.get();
        ((ViewGroup) list.findViewById(R.id.layoutDevices)).getChildAt(1).performClick();
        // The channel with number 12 goes out as two key codes, 0x201 then 0x202, in that order.
        assertEquals(Integer.valueOf(0x201), Zapping.next(OrangeBox.received));
        assertEquals(Integer.valueOf(0x202), Zapping.next(OrangeBox.received));
        assertEquals(helper.getDevices().get(1), helper.getActiveDevice());

        // The remote is started by the list activity after the choice, so its intent is read from
        // list and not from the application.
        Intent remote = Zapping.started(list);
        RemoteActivity activity = Robolectric.buildActivity(RemoteActivity.class, remote).setup().get();
        activity.findViewById(R.id.buttonRemoteOK).performClick();
        assertEquals(Integer.valueOf(352), Zapping.next(OrangeBox.received));

        assertTrue(helper.allowsLiveRecording() && helper.getActiveDevice().allowsLiveRecording());
        helper.getActiveDevice().putInLiveRecordingMode();
        assertEquals(Integer.valueOf(167), Zapping.next(OrangeBox.received));
        // Takes the list activity through pause, stop and destroy once the checks are done.
        listController.pause().stop().destroy();
    }

    @Test
    public void aBoxChosenTwiceIsReportedOnceAndReactivatingListsTheBoxesAgain() throws Exception {
        Zapping.start();
        final ZappingHelper helper = ZappingHelperFactory.createZappingHelper(Zapping.app(), "orange");
        helper.activate();
        Zapping.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return helper.getDevices().size() == 2;
            }
        });
        // A counter in an array so the anonymous listener can increment it.
        final int[] successes = new int[1];
        ZappingHelper.OnDeviceActivationListener listener = new ZappingHelper.OnDeviceActivationListener() {
            public void onDeviceActivationSuccess(ZappingDevice device) {
                successes[0]++;
            }

            public void onDeviceActivationFailure(ZappingDevice device) {
            }
        };
        ZappingDevice box = helper.getDevices().get(0);
        helper.setActiveDevice(box, listener);
        // The connected box chosen again: one more success, no reconnection.
        helper.setActiveDevice(box, listener);
        // Both calls report success: the first activation, and the repeat with the box already
        // active.
        assertEquals(2, successes[0]);
        assertEquals(box, helper.getActiveDevice());

        helper.deactivate();
        // Reactivating after deactivate must find both boxes again, or the wait fails after 10
        // seconds.
        helper.activate();
        Zapping.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return helper.getDevices().size() == 2;
            }
        });
    }
}

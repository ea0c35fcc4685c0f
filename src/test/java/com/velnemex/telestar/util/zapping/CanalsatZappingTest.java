/*
 * Drives Canalsat pairing and the remote against CanalsatBox, reading each command the box
 * received in order. findBox resets the box, loads the configuration, activates a canalsat helper
 * and waits for exactly one device. enterCode waits for the pairing popup and types either the
 * code the box shows or that code with a 0 appended. The first test checks the registration
 * sequence, a remote key and a typed channel. The second checks that a wrong code reports failure
 * and that an already registered phone reconnects without a popup.
 */
package com.velnemex.telestar.util.zapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.velnemex.telestar.R;
import com.velnemex.telestar.StandIn;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.boxes.CanalsatBox;

@RunWith(RobolectricTestRunner.class)
public class CanalsatZappingTest {

    @After
    public void tearDown() {
        if (ZappingHelper.getInstance() != null)
            ZappingHelper.getInstance().deactivate();
    }

    @Test
    public void registersWithTheShownCodeThenSendsKeysAndTypedChannels() throws Exception {
        final ZappingHelper helper = findBox();
        ZappingDevice box = helper.getDevices().get(0);
        assertEquals("Canalsat box", box.getName());

        // With a null listener, success is detected by polling getActiveDevice instead.
        helper.setActiveDevice(box, null);
        enterCode(true);
        Zapping.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return helper.getActiveDevice() != null;
            }
        });
        String uuid = " uuid=uuid:00000000-0000-0000-0000-000000000000";
        // Registration messages arrive in a fixed order: a registration check, the pairing
        // request, one unchecked message, then the channel list and its details for list CL-1.
        assertEquals("IsRegisteredSmartPhone uuid=", Zapping.next(CanalsatBox.received));
        assertEquals("RequestPairing" + uuid, Zapping.next(CanalsatBox.received));
        // Consumed only to keep the order; the content of this message is not checked.
        Zapping.next(CanalsatBox.received);
        assertEquals("GetChannelListInfo" + uuid, Zapping.next(CanalsatBox.received));
        assertEquals("GetChannelListDetail" + uuid + " channelListId=CL-1", Zapping.next(CanalsatBox.received));

        box.showRemote(null);
        // showRemote starts RemoteActivity from the application, so its intent is read with
        // Zapping.started(null).
        RemoteActivity remote = Robolectric.buildActivity(RemoteActivity.class, Zapping.started(null)).setup().get();
        remote.findViewById(R.id.buttonRemoteOK).performClick();
        // The key value is appended to the string as a decimal number, so 0xe001 appears as 57345.
        assertEquals("SendKey" + uuid + " key=" + 0xe001, Zapping.next(CanalsatBox.received));

        // Typed digits go out as one channel after a second without keys.
        remote.findViewById(R.id.buttonRemote4).performClick();
        remote.findViewById(R.id.buttonRemote2).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("SetSelectedChannel" + uuid + " channelListId=CL-1 locator=dvb://1.42 channelNumber=42",
            Zapping.next(CanalsatBox.received));
        assertFalse(helper.allowsLiveRecording());
    }

    @Test
    public void aWrongCodeFailsAndARegisteredPhoneReconnectsWithoutACode() throws Exception {
        final ZappingHelper helper = findBox();
        ZappingDevice box = helper.getDevices().get(0);
        final StandIn.Answer<String> outcome = new StandIn.Answer<String>();
        ZappingHelper.OnDeviceActivationListener listener = new ZappingHelper.OnDeviceActivationListener() {
            public void onDeviceActivationSuccess(ZappingDevice device) {
                outcome.set("success");
            }

            public void onDeviceActivationFailure(ZappingDevice device) {
                outcome.set("failure");
            }
        };
        helper.setActiveDevice(box, listener);
        // A code that differs from the shown one ends in onDeviceActivationFailure, which the
        // listener records.
        enterCode(false);
        assertEquals("failure", outcome.get());

        helper.setActiveDevice(box, null);
        enterCode(true);
        Zapping.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return helper.getActiveDevice() != null;
            }
        });
        // Disconnecting and then clearing the queue leaves only the reconnection's messages to be
        // read below.
        helper.setActiveDevice(null, null);
        CanalsatBox.received.clear();

        final StandIn.Answer<String> again = new StandIn.Answer<String>();
        helper.setActiveDevice(box, new ZappingHelper.OnDeviceActivationListener() {
            public void onDeviceActivationSuccess(ZappingDevice device) {
                again.set("success");
            }

            public void onDeviceActivationFailure(ZappingDevice device) {
                again.set("failure");
            }
        });
        // The phone is already registered, so activation succeeds after the registration check
        // alone, and no pairing popup is started.
        assertEquals("success", again.get());
        assertEquals("IsRegisteredSmartPhone uuid=uuid:00000000-0000-0000-0000-000000000000", CanalsatBox.received.poll());
        assertNull(Zapping.started(null));
    }

    /**
     * Shared setup that returns only once exactly one device is listed.
     */
    private static ZappingHelper findBox() throws Exception {
        CanalsatBox.reset();
        Zapping.start();
        final ZappingHelper helper = ZappingHelperFactory.createZappingHelper(Zapping.app(), "canalsat");
        helper.activate();
        Zapping.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return helper.getDevices().size() == 1;
            }
        });
        return helper;
    }

    /** Types the code the box shows, or another one, into the pairing popup. */
    private static void enterCode(boolean shownCode) throws Exception {
        // A one-element array lets the Callable store the intent it found while polling.
        final Intent[] pairing = new Intent[1];
        Zapping.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return (pairing[0] = Zapping.started(null)) != null;
            }
        });
        // The popup is built from the captured pairing intent; a wrong code is the shown one
        // followed by 0.
        CodePairingActivity popup = Robolectric.buildActivity(CodePairingActivity.class, pairing[0]).setup().get();
        ((EditText) popup.findViewById(R.id.editTextPairingCode)).setText(shownCode ? CanalsatBox.pairingCode() : CanalsatBox.pairingCode() + "0");
        popup.findViewById(R.id.buttonConfirm).performClick();
    }
}

/*
 * Checks pairing and control of the LG TV found by the tnt helper. Activation makes the TV show a
 * key and opens the pairing popup. The popup is recreated once to check that no connection error
 * toast appears. The shown key is then typed and confirmed. After the hello message, a volume key
 * and a channel change are checked in order, and live recording is refused.
 */
package com.velnemex.telestar.util.zapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.velnemex.telestar.R;
import com.velnemex.telestar.model.TVChannel;
import com.velnemex.telestar.model.TVChannelLineup;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.boxes.LgBox;

@RunWith(RobolectricTestRunner.class)
public class LGZappingTest {

    @After
    public void tearDown() {
        if (ZappingHelper.getInstance() != null)
            ZappingHelper.getInstance().deactivate();
    }

    @Test
    public void pairsWithTheShownCodeThenSendsKeysAndChannels() throws Exception {
        LgBox.reset();
        Zapping.start();
        final ZappingHelper helper = ZappingHelperFactory.createZappingHelper(Zapping.app(), "tnt");
        helper.activate();
        Zapping.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return helper.getDevices().size() == 1;
            }
        });
        ZappingDevice tv = helper.getDevices().get(0);
        assertEquals("LG Smart TV", tv.getName());

        helper.setActiveDevice(tv, null);
        final Intent[] pairing = new Intent[1];
        Zapping.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return (pairing[0] = Zapping.started(null)) != null;
            }
        });
        // The showKey request has reached the TV before the popup is built.
        assertEquals("showKey", Zapping.next(LgBox.received));
        // a rotation recreates the popup and reports no outcome; the new popup sends the code
        CodePairingActivity popup = Robolectric.buildActivity(CodePairingActivity.class, pairing[0]).setup().recreate().get();
        // Idling the main looper runs anything the recreation posted, so an error toast would
        // already be recorded when it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowToast.showedToast(Zapping.app().getString(R.string.zapping_connection_error, "LG Smart TV")));
        ((EditText) popup.findViewById(R.id.editTextPairingCode)).setText(LgBox.shownKey());
        popup.findViewById(R.id.buttonConfirm).performClick();
        Zapping.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return helper.getActiveDevice() != null;
            }
        });
        // The hello message carries the typed key and port 8080.
        assertEquals("hello value=" + LgBox.shownKey() + " port=8080", Zapping.next(LgBox.received));

        tv.showRemote(null);
        RemoteActivity remote = Robolectric.buildActivity(RemoteActivity.class, Zapping.started(null)).setup().get();
        remote.findViewById(R.id.buttonRemoteVolUp).performClick();
        assertEquals("HandleKeyInput value=24", Zapping.next(LgBox.received));

        assertTrue(TVChannel.createChannel(69, "France 5", TVChannelLineup.fallbackInstance(), 5).zap());
        // Channel 69 with number 5 must produce exactly this message, with major set to the
        // channel number 5.
        assertEquals("HandleChannelChange major=5 minor=1 sourceIndex=1 physicalNum=26", Zapping.next(LgBox.received));
        assertFalse(helper.allowsLiveRecording());
    }
}

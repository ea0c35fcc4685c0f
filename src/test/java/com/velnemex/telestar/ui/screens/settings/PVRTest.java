/*
 * Covers the PVR account popup and a recording request, both checked against OperatorServer
 * through its LOGIN, PASSWORD and RECORDINGS members. The first test logs in with a wrong and then
 * a right password, checking what FreeHelper and SecuredSettingsHelper hold after each, then logs
 * out from the same popup. The second makes a recording from the program details popup. There the
 * record popup asks for a login through a popup started for result, and once that result is
 * delivered the request reaches the server with the chosen margins.
 */
package com.velnemex.telestar.ui.screens.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.facebook.Session;
import com.jess.ui.TwoWayGridView;
import com.ubikod.capptain.android.sdk.reach.CapptainReachAgent;
import com.velnemex.telestar.R;
import com.velnemex.telestar.StandIn;
import com.velnemex.telestar.model.Callbacks;
import com.velnemex.telestar.model.TVAppConfig;
import com.velnemex.telestar.model.TVChannelLineup;
import com.velnemex.telestar.model.TVProgramAiring;
import com.velnemex.telestar.ui.ApplicationActionResponder;
import com.velnemex.telestar.ui.MainActivity;
import com.velnemex.telestar.ui.popups.PVRLoginPopupActivity;
import com.velnemex.telestar.ui.popups.PVRRecordPopupActivity;
import com.velnemex.telestar.ui.popups.ProgramDetailsPopupActivity;
import com.velnemex.telestar.ui.popups.PushStatePopup;
import com.velnemex.telestar.ui.screens.nowontv.NowOnTVScreenFragment;
import com.velnemex.telestar.util.AlertsHelper;
import com.velnemex.telestar.util.CalendarHelper;
import com.velnemex.telestar.util.FavoritesHelper;
import com.velnemex.telestar.util.SecuredSettingsHelper;
import com.velnemex.telestar.util.SettingsHelper;
import com.velnemex.telestar.util.TimeHelper;
import com.velnemex.telestar.util.TwitterLoginActivity;
import com.velnemex.telestar.util.free.FreeHelper;
import com.velnemex.telestar.util.zapping.ZappingDevice;
import com.velnemex.telestar.util.zapping.ZappingDeviceListActivity;
import com.velnemex.telestar.util.zapping.ZappingHelper;
import com.velnemex.telestar.util.zapping.ZappingHelperFactory;
import com.velnemex.telestar.util.zapping.free.FreeboxZappingHelper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowWebView;
import org.teleal.cling.android.AndroidUpnpServiceImpl;

import stubs.OperatorServer;
import stubs.boxes.OrangeBox;

/**
 * The PVR account and recording through the operator's https pages; run with StandIn.Runner since the
 * Apache HTTP client must come whole from the class path.
 */
@RunWith(StandIn.Runner.class)
public class PVRTest extends SettingsScreens {

    @Test
    public void pvrAccountLogsInAndOut() throws Exception {
        open(null);
        // Group 4 of the settings list leads to the login popup; next() returns that popup as
        // started from mMain.
        clickGroup(4);
        PVRLoginPopupActivity popup = next(mMain, PVRLoginPopupActivity.class);
        login(popup, OperatorServer.LOGIN, "wrong");
        // A wrong password must raise an alert whose message is the generic error string, and no
        // login may be stored.
        StandIn.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && popup.getString(R.string.pvr_popup_error_generic)
            .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        assertNull(SecuredSettingsHelper.getInstance().getFreeLogin());

        // The same popup is reused for the right password; it must finish with RESULT_LOGUED and
        // store both the login and the password.
        login(popup, OperatorServer.LOGIN, OperatorServer.PASSWORD);
        StandIn.waitFor(() -> popup.isFinishing());
        assertEquals(PVRLoginPopupActivity.RESULT_LOGUED, shadowOf(popup).getResultCode());
        assertTrue(FreeHelper.getInstance().isConnected());
        assertEquals(OperatorServer.LOGIN, SecuredSettingsHelper.getInstance().getFreeLogin());
        assertEquals(OperatorServer.PASSWORD, SecuredSettingsHelper.getInstance().getFreePassword());

        clickGroup(4);
        PVRLoginPopupActivity again = next(mMain, PVRLoginPopupActivity.class);
        // Reopened while connected, the popup's confirm button reads disconnect and the login
        // field is disabled; the short run lets the popup show that state before it is read.
        StandIn.run(100);
        TextView button = (TextView) again.findViewById(R.id.buttonConfirm);
        assertEquals(again.getString(R.string.pvr_popup_button_disconnect), button.getText().toString());
        assertFalse(again.findViewById(R.id.editTextLogin).isEnabled());
        // The same button then logs out: the connection and the stored login are cleared, and the
        // label goes back to connect.
        button.performClick();
        StandIn.run(100);
        assertFalse(FreeHelper.getInstance().isConnected());
        assertNull(SecuredSettingsHelper.getInstance().getFreeLogin());
        assertEquals(again.getString(R.string.pvr_popup_button_connect), button.getText().toString());
    }

    @Test
    public void programOnTheFreeLineupIsRecordedAfterLoggingIn() throws Exception {
        SettingsHelper.getInstance().setBouquetID("free");
        // The bouquet setting and the active lineup are both switched, so the details and record
        // popups run on that lineup.
        lineup("free").activate();
        TVProgramAiring airing = futureAiring();
        // RECORDINGS is shared across tests, so it is cleared here to make the count of one below
        // hold.
        OperatorServer.RECORDINGS.clear();
        Intent details = new Intent(RuntimeEnvironment.getApplication(), ProgramDetailsPopupActivity.class)
            .putExtra(ProgramDetailsPopupActivity.EXTRA_PROGRAM_AIRING, airing);
        // The details popup is built directly from an intent carrying the airing, with no
        // MainActivity behind it.
        Activity detailsPopup = Robolectric.buildActivity(ProgramDetailsPopupActivity.class, details).setup().get();
        // the popup pages through the day's airings: once they are in, the record button of this airing's page
        ViewPager pager = (ViewPager) detailsPopup.findViewById(R.id.layoutDetail);
        StandIn.waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() > 1);
        ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView().findViewById(R.id.buttonRecord).performClick();
        PVRRecordPopupActivity record = next(detailsPopup, PVRRecordPopupActivity.class);
        // The expectations below follow from these clicks: the start is moved 300 earlier and the
        // length grows by 15 minutes, so a runtime of 5400 gives a request for 5400 / 60 + 15 =
        // 105 minutes.
        record.findViewById(R.id.buttonStartLess).performClick();
        record.findViewById(R.id.buttonEndMore).performClick();
        record.findViewById(R.id.buttonEndMore).performClick();
        record.findViewById(R.id.buttonConfirm).performClick();

        // With no session, confirming starts the login popup for result; the record popup finishes
        // only after deliver() has passed that result back.
        Popup login = startedForResult(record, PVRLoginPopupActivity.class);
        login((PVRLoginPopupActivity) login.activity, OperatorServer.LOGIN, OperatorServer.PASSWORD);
        login.deliver();
        StandIn.waitFor(() -> record.isFinishing());

        assertEquals(1, OperatorServer.RECORDINGS.size());
        OperatorServer.Recording recording = OperatorServer.RECORDINGS.get(0);
        // Channel and service are both built from the channel name, the service with an " (auto)"
        // suffix, and the disk is the one named internal-disk.
        assertEquals(airing.channel.name, recording.channel);
        assertEquals(airing.channel.name + " (auto)", recording.service);
        assertEquals("internal-disk", recording.disk);
        assertEquals(airing.start - 300, recording.start);
        assertEquals(airing.runtime / 60 + 15, recording.minutes);
    }

}

/*
 * Tests the settings screen on the phone layout and, with the sw600dp-land qualifier, on the
 * tablet layout. Each test starts from open() or launch() and then works through the shared fields
 * mController, mMain and mSettings. On phone each setting is a group of an expandable list,
 * reached by clickGroup(n) and read through group(n) and child(n); groups 0 to 6 are used across
 * these tests for alerts, lineups and favourites, remote, social accounts, PVR, push and about. On
 * tablet a frame opens a popup started for result, whose outcome is handed back with deliver().
 * Each test checks both the value stored in a helper singleton and what the row or frame then
 * shows.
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
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowWebView;

import stubs.OperatorServer;

/** Settings from the app's menu or deep link: phone rows (expandable list) and the tablet popups. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest extends SettingsScreens {

    // ------------------------------------------------------------------ jobs, phone

    @Test
    public void lineupChosenInTheListIsSavedAndReloaded() throws Exception {
        // child(1) is read here without clickGroup, so opening on the lineups entry is expected to
        // have expanded that group; five lineup cells must be built before any click.
        open("lineups");
        final ViewGroup cells = (ViewGroup) child(1).findViewById(R.id.layoutLineups);
        StandIn.waitFor(() -> cells.getChildCount() == 5);
        // The cell is picked by its shown name rather than by index, so a change in lineup order
        // does not break the test.
        for (int i = 0; i < cells.getChildCount(); i++)
            if (text(cells.getChildAt(i), R.id.textViewName).equals("free"))
                cells.getChildAt(i).performClick();
        StandIn.run(500);

        // One pick changes three things together: the saved bouquet id, the active lineup (the
        // very object lineup() returns) and the ZappingHelper implementation; the group's number
        // then shows what that lineup gives.
        assertEquals("free", SettingsHelper.getInstance().getBouquetID());
        assertSame(lineup("free"), TVChannelLineup.activeInstance());
        assertTrue(ZappingHelper.getInstance() instanceof FreeboxZappingHelper);
        assertEquals("7", text(group(1), R.id.textViewNumber));
    }

    @Test
    public void deepLinkActivatesALineup() throws Exception {
        launch("lineups/free/activate");
        // The wait needs both the Now on TV screen and the saved id, so the link has been acted on
        // before the active lineup is read.
        StandIn.waitFor(() -> screen() instanceof NowOnTVScreenFragment && "free".equals(SettingsHelper.getInstance().getBouquetID()));
        assertEquals("free", TVChannelLineup.activeInstance().name);

        // tnt chosen in the settings, then the same link again from a notification
        mMain.findViewById(R.id.buttonSettings).performClick();
        // mSettings is reassigned once the settings screen is up, so the clickGroup and child
        // calls that follow read the fragment now on screen.
        waitLong(() -> screen() instanceof SettingsScreenFragment && screen().getView() != null);
        StandIn.run(500);
        mSettings = (SettingsScreenFragment) screen();
        clickGroup(1);
        final ViewGroup cells = (ViewGroup) child(1).findViewById(R.id.layoutLineups);
        StandIn.waitFor(() -> cells.getChildCount() == 5);
        for (int i = 0; i < cells.getChildCount(); i++)
            if (text(cells.getChildAt(i), R.id.textViewName).equals("tnt"))
                cells.getChildAt(i).performClick();
        // The change is checked right after the click, with no wait, so choosing a lineup in the
        // list takes effect at once.
        assertEquals("tnt", TVChannelLineup.activeInstance().name);
        // newIntent delivers the link to the activity already running; the saved id is awaited
        // before the active lineup is checked.
        mController.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("telestar://open/lineups/free/activate")));
        StandIn.waitFor(() -> "free".equals(SettingsHelper.getInstance().getBouquetID()));
        assertEquals("free", TVChannelLineup.activeInstance().name);
    }

    @Test
    public void favouritesArePickedSwitchedAndCleared() throws Exception {
        Context context = open(null);
        clickGroup(1);
        child(1).findViewById(R.id.buttonManageFavorites).performClick();
        FavoritesChannelsPopupActivity popup = next(mMain, FavoritesChannelsPopupActivity.class);
        TwoWayGridView grid = (TwoWayGridView) popup.findViewById(R.id.gridView);
        View toggle = popup.findViewById(R.id.btnActive);
        // At least four cells are needed because positions 1 and 3 are clicked below.
        waitLong(() -> grid.getAdapter() != null && grid.getChildCount() > 3);

        toggle.performClick();
        assertFalse("no favourite yet: the switch falls back off", FavoritesHelper.isFavoritesEnabled(context));
        // Items are picked by position, and the saved ids come back as "1" then "3" in click
        // order; favourites end up enabled even though the switch had fallen back off.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        grid.performItemClick(grid.getChildAt(3), 3, 3);
        assertEquals(Arrays.asList("1", "3"), FavoritesHelper.getFavoritesIDs(context));
        assertTrue(FavoritesHelper.isFavoritesEnabled(context));
        // The popup title is the favourites string formatted with the count of picks, 2.
        assertEquals(popup.getString(R.string.favorites_title, 2), text(popup.getWindow().getDecorView(), R.id.textViewTitle));
        toggle.performClick();
        assertFalse(FavoritesHelper.isFavoritesEnabled(context));
        toggle.performClick();
        assertTrue(FavoritesHelper.isFavoritesEnabled(context));

        // back on the settings row, then on Now on TV: only the two favourites
        mController.pause().resume();
        StandIn.run(300);
        assertEquals("2", text(group(1), R.id.textViewNumber));
        assertEquals(popup.getString(R.string.settings_channels_favorites), text(group(1), R.id.textViewChannelsOn));
        mMain.displayScreen(ApplicationActionResponder.ScreenType.NOWONTV);
        // airingsShown giving 2 means the screen lists only the two favourite channels.
        StandIn.waitFor(() -> screen() instanceof NowOnTVScreenFragment && airingsShown(screen().getView()) == 2);

        // A click on position 0 must leave no favourite ids and turn favourites off, so the switch
        // does not stay on with an empty list.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertTrue(FavoritesHelper.getFavoritesIDs(context).isEmpty());
        assertFalse(FavoritesHelper.isFavoritesEnabled(context));
    }

    @Test
    public void alertsAreListedSyncedToTheCalendarAndRemoved() throws Exception {
        TVProgramAiring airing = futureAiring();
        // addAlert must return true for an airing not yet alerted; the settings are opened only
        // afterwards, so the row counts this alert.
        assertTrue(AlertsHelper.getInstance().addAlert(airing));
        Context context = open(null);
        assertEquals("1", text(group(0), R.id.textViewNumber));
        clickGroup(0);
        final ViewGroup cells = (ViewGroup) child(0).findViewById(R.id.layoutAlerts);
        StandIn.waitFor(() -> cells.getChildCount() == 1);

        // Turning calendar sync on writes through the content resolver; two insert statements are
        // expected for the one alert, the first carrying the airing's title.
        child(0).findViewById(R.id.btnActive).performClick();
        assertTrue(CalendarHelper.isSyncCalendarEnabled(context));
        ShadowContentResolver calendar = shadowOf(context.getContentResolver());
        StandIn.waitFor(() -> calendar.getInsertStatements().size() == 2);
        assertEquals(airing.title, calendar.getInsertStatements().get(0).getContentValues().getAsString("title"));

        // Removing the only cell empties the store and shows the empty-state text at once, while
        // the group's count is read only after the run.
        cells.getChildAt(0).findViewById(R.id.buttonClose).performClick();
        assertEquals(0, AlertsHelper.getInstance().getAlertsCount());
        assertEquals(View.VISIBLE, child(0).findViewById(R.id.textViewNoAlert).getVisibility());
        StandIn.run(300);
        assertEquals("0", text(group(0), R.id.textViewNumber));
    }

    @Test
    public void remoteChosenInTheDeviceListShowsOnItsRow() throws Exception {
        // The bouquet is set before open, so ZappingHelper.getInstance() returns the helper for
        // that lineup; its device list is awaited before the group is clicked.
        SettingsHelper.getInstance().setBouquetID(TVChannelLineup.ORANGE);
        open(null);
        final ZappingHelper helper = ZappingHelper.getInstance();
        StandIn.waitFor(() -> helper.getDevices().size() > 0);

        clickGroup(2);
        ZappingDeviceListActivity list = next(mMain, ZappingDeviceListActivity.class);
        // Pausing the controller puts MainActivity in the state it has while the device list
        // covers it.
        mController.pause();
        ((ViewGroup) list.findViewById(R.id.layoutDevices)).getChildAt(0).performClick();
        StandIn.run(300);
        // the row follows the pick at once, before the settings come back to the front
        assertEquals(helper.getActiveDevice().getName(), text(group(2), R.id.textViewRemoteName));
        list.finish();
        mController.resume();
        StandIn.run(300);
        ZappingDevice device = helper.getActiveDevice();
        // After resume the active device must be the very object at index 0 of getDevices(), the
        // one clicked in the list.
        assertSame(helper.getDevices().get(0), device);
        assertEquals(device.getName(), text(group(2), R.id.textViewRemoteName));
    }

    @Test
    public void socialAccountsConnectAndDisconnect() throws Exception {
        open(null);
        clickGroup(3);
        SocialPopupActivity social = next(mMain, SocialPopupActivity.class);
        TextView twitter = (TextView) social.findViewById(R.id.btnViewTwitter);
        TextView facebook = (TextView) social.findViewById(R.id.btnViewFacebook);
        StandIn.run(100);
        String connect = social.getString(R.string.settings_social_connect);
        String disconnect = social.getString(R.string.settings_social_disconnect);
        assertEquals(connect, twitter.getText().toString());

        twitter.performClick();
        // The login popup is started for result; its web view must have loaded a page before that
        // page can be fetched.
        Popup login = startedForResult(social, TwitterLoginActivity.class);
        ShadowWebView web = shadowOf((android.webkit.WebView) login.activity.findViewById(R.id.webView));
        StandIn.waitFor(() -> web.getLastLoadedUrl() != null);
        HttpURLConnection page = (HttpURLConnection) new URL(web.getLastLoadedUrl()).openConnection();
        // Redirects are turned off so that the Location header, where the login would land, can be
        // handed to onPageFinished as if the web view had reached it.
        page.setInstanceFollowRedirects(false);
        web.getWebViewClient().onPageFinished((android.webkit.WebView) login.activity.findViewById(R.id.webView), page.getHeaderField("Location"));
        // deliver() returns the login result to the social popup, whose label must then switch to
        // disconnect.
        login.deliver();
        StandIn.waitFor(() -> disconnect.equals(twitter.getText().toString()));
        assertTrue(SettingsHelper.getInstance().getTwitterAccessToken() != null);

        facebook.performClick();
        // The login popup's result is delivered with no page interaction, and the Facebook session
        // is expected open afterwards.
        startedForResult(social, com.velnemex.telestar.ui.popups.FacebookLoginPopupActivity.class).deliver();
        StandIn.run(100);
        assertEquals(disconnect, facebook.getText().toString());
        assertTrue(Session.getActiveSession().isOpened());

        social.finish();
        // After the popup finishes, a pause and resume refresh group 3, which must then show both
        // accounts as connected.
        mController.pause().resume();
        StandIn.run(300);
        String connected = social.getString(R.string.settings_social_connected);
        assertEquals(connected, text(group(3), R.id.textViewTwitterStatus));
        assertEquals(connected, text(group(3), R.id.textViewFacebookStatus));

        // The same buttons, still held from the finished popup, now log out.
        twitter.performClick();
        facebook.performClick();
        StandIn.run(100);
        assertNull(SettingsHelper.getInstance().getTwitterAccessToken());
        // Accepts either no active session at all or one that is no longer open.
        assertFalse(Session.getActiveSession() != null && Session.getActiveSession().isOpened());
        assertEquals(connect, twitter.getText().toString());
        assertEquals(connect, facebook.getText().toString());
    }

    @Test
    public void pushSwitchedOffBlocksPushes() throws Exception {
        open(null);
        clickGroup(5);
        PushStatePopup popup = next(mMain, PushStatePopup.class);
        // One click turns push off; the same push is offered before and after the second click, so
        // a count of 0 and then 1 shows the switch alone decides.
        popup.findViewById(R.id.buttonPush).performClick();
        assertFalse(SettingsHelper.getInstance().getPushNotificationState());
        NotificationManager notifications = (NotificationManager) mMain.getSystemService(Context.NOTIFICATION_SERVICE);
        CapptainReachAgent reach = CapptainReachAgent.getInstance(mMain);
        assertFalse(reach.pushReceived(Intent.CATEGORY_DEFAULT, 7, new Notification()));
        assertEquals(0, shadowOf(notifications).size());
        mController.pause().resume();
        StandIn.run(300);
        // The push group's title shows the inactive string after a pause and resume.
        assertEquals(popup.getString(R.string.settings_title_push_unactive), text(group(5), R.id.textViewTitlePushState));

        popup.findViewById(R.id.buttonPush).performClick();
        assertTrue(SettingsHelper.getInstance().getPushNotificationState());
        assertTrue(reach.pushReceived(Intent.CATEGORY_DEFAULT, 7, new Notification()));
        assertEquals(1, shadowOf(notifications).size());
    }

    @Test
    public void aboutShowsTheVersionAndOpensTheLinks() throws Exception {
        open(null);
        View about = group(6);
        // The version text must match exactly, prefix included.
        assertEquals("vers. 1.0.0 (1)", text(about, R.id.textViewVersion));
        // Each logo button starts an ACTION_VIEW intent, and nextIntent reads them in the order
        // clicked.
        about.findViewById(R.id.imageButtonVelneMex).performClick();
        assertEquals(Uri.parse("http://www.studio.example"), nextIntent(mMain, Intent.ACTION_VIEW).getData());
        about.findViewById(R.id.imageButtonTelestar).performClick();
        assertEquals(Uri.parse("http://www.publisher.example"), nextIntent(mMain, Intent.ACTION_VIEW).getData());
    }

    // ------------------------------------------------------------------ tablet popups

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tabletLineupsPopupChangesTheLineup() throws Exception {
        open("lineups");
        // On tablet, opening on the lineups entry starts LineupsPopupActivity for result instead
        // of expanding a group.
        Popup popup = startedForResult(mMain, LineupsPopupActivity.class);
        TwoWayGridView grid = (TwoWayGridView) popup.activity.findViewById(R.id.gridView);
        StandIn.waitFor(() -> grid.getAdapter() != null && grid.getChildCount() == 5);
        // Items are matched by lineup name, and the child view at the same index is clicked; this
        // needs all five cells laid out, which the wait checked.
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (((TVChannelLineup) grid.getAdapter().getItem(i)).name.equals("free"))
                grid.performItemClick(grid.getChildAt(i), i, i);
        // The popup finishes on the click itself, but the settings only change once deliver()
        // passes its result back.
        assertTrue(popup.activity.isFinishing());
        popup.deliver();
        assertEquals("free", SettingsHelper.getInstance().getBouquetID());
        assertEquals("free", TVChannelLineup.activeInstance().name);
        assertTrue(ZappingHelper.getInstance() instanceof FreeboxZappingHelper);
        // The tablet layout shows the number in frameLineups instead of a list group.
        assertEquals("7", text(mSettings.getView().findViewById(R.id.frameLineups), R.id.textViewNumber));
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tabletLineupsPopupTakesFavouritesBackBeforeItsGridIsBuilt() throws Exception {
        // The popup is created, started and resumed but not made visible, so the favourites result
        // arrives before its grid is laid out.
        ActivityController<LineupsPopupActivity> controller = Robolectric.buildActivity(LineupsPopupActivity.class).create().start().resume();
        LineupsPopupActivity popup = controller.get();
        popup.findViewById(R.id.buttonManageFavorites).performClick();
        // Takes the favourites popup's intent from the queue and returns RESULT_OK for it, with no
        // data.
        shadowOf(popup).receiveResult(shadowOf(popup).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        // visible() comes only after the result, and the grid must still fill all five lineups.
        controller.visible();
        TwoWayGridView grid = (TwoWayGridView) popup.findViewById(R.id.gridView);
        StandIn.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 5);
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tabletAlertsPopupListsAndRemoves() throws Exception {
        TVProgramAiring airing = futureAiring();
        AlertsHelper.getInstance().addAlert(airing);
        open(null);
        View frame = mSettings.getView().findViewById(R.id.frameAlerts);
        // The tablet frame shows the alert count, 1, before its popup is opened.
        assertEquals("1", text(frame, R.id.textViewNumber));
        frame.performClick();
        Popup popup = startedForResult(mMain, AlertsPopupActivity.class);
        ViewGroup cells = (ViewGroup) popup.activity.findViewById(R.id.layoutAlerts);
        StandIn.waitFor(() -> cells.getChildCount() == 1);
        View window = popup.activity.getWindow().getDecorView();
        // The popup message switches from the one-alert string to the no-alert string once the
        // alert is removed.
        assertEquals(popup.activity.getString(R.string.settings_popup_alerts_1_alert), text(window, R.id.textViewMessage));

        cells.getChildAt(0).findViewById(R.id.buttonClose).performClick();
        assertEquals(popup.activity.getString(R.string.settings_popup_alerts_no_alert), text(window, R.id.textViewMessage));
        assertEquals(0, AlertsHelper.getInstance().getAlertsCount());
        popup.activity.finish();
        // The frame's count is read only after the popup has finished and its result has been
        // delivered.
        popup.deliver();
        assertEquals("0", text(frame, R.id.textViewNumber));
    }

}

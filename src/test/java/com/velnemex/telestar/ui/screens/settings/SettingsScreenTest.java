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

import java.lang.reflect.Field;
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

/** Settings from the app's menu or deep link: phone rows (expandable list) and the tablet popups. */
@RunWith(StandIn.Runner.class)
public class SettingsScreenTest {

    private ActivityController<MainActivity> mController;
    private MainActivity mMain;
    private SettingsScreenFragment mSettings;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        restore();
    }

    /** Leaves the shared singletons as a fresh install has them: TNT, push on, no account, no remote. */
    @After
    public void restore() throws Exception {
        SettingsHelper.getInstance().setBouquetID(TVChannelLineup.TNT);
        SettingsHelper.getInstance().setPushNotificationState(true);
        SettingsHelper.getInstance().setTwitterAccessToken(null);
        FreeHelper.getInstance().doDisconnect(null);
        if (ZappingHelper.getInstance() != null)
            ZappingHelper.getInstance().deactivate();
        remotes(false);
        if (Session.getActiveSession() != null)
            Session.getActiveSession().closeAndClearTokenInformation();
        lineup(TVChannelLineup.TNT).activate();
    }

    // ------------------------------------------------------------------ jobs, phone

    @Test
    public void lineupChosenInTheListIsSavedAndReloaded() throws Exception {
        open("lineups");
        remotes(true);
        final ViewGroup cells = (ViewGroup) child(1).findViewById(R.id.layoutLineups);
        StandIn.waitFor(() -> cells.getChildCount() == 2);
        for (int i = 0; i < cells.getChildCount(); i++)
            if (text(cells.getChildAt(i), R.id.textViewName).equals("free"))
                cells.getChildAt(i).performClick();
        StandIn.run(500);

        assertEquals("free", SettingsHelper.getInstance().getBouquetID());
        assertSame(lineup("free"), TVChannelLineup.activeInstance());
        assertTrue(ZappingHelper.getInstance() instanceof FreeboxZappingHelper);
        assertEquals("7", text(group(1), R.id.textViewNumber));
    }

    @Test
    public void deepLinkActivatesALineup() throws Exception {
        launch("lineups/free/activate");
        StandIn.waitFor(() -> screen() instanceof NowOnTVScreenFragment && "free".equals(SettingsHelper.getInstance().getBouquetID()));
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
        StandIn.waitFor(() -> grid.getAdapter() != null && grid.getChildCount() > 3);

        toggle.performClick();
        assertFalse("no favourite yet: the switch falls back off", FavoritesHelper.isFavoritesEnabled(context));
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        grid.performItemClick(grid.getChildAt(3), 3, 3);
        assertEquals(Arrays.asList("1", "3"), FavoritesHelper.getFavoritesIDs(context));
        assertTrue(FavoritesHelper.isFavoritesEnabled(context));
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
        StandIn.waitFor(() -> screen() instanceof NowOnTVScreenFragment && airingsShown(screen().getView()) == 2);

        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertTrue(FavoritesHelper.getFavoritesIDs(context).isEmpty());
        assertFalse(FavoritesHelper.isFavoritesEnabled(context));
    }

    @Test
    public void alertsAreListedSyncedToTheCalendarAndRemoved() throws Exception {
        TVProgramAiring airing = futureAiring();
        assertTrue(AlertsHelper.getInstance().addAlert(airing));
        Context context = open(null);
        assertEquals("1", text(group(0), R.id.textViewNumber));
        clickGroup(0);
        final ViewGroup cells = (ViewGroup) child(0).findViewById(R.id.layoutAlerts);
        StandIn.waitFor(() -> cells.getChildCount() == 1);

        child(0).findViewById(R.id.btnActive).performClick();
        assertTrue(CalendarHelper.isSyncCalendarEnabled(context));
        ShadowContentResolver calendar = shadowOf(context.getContentResolver());
        StandIn.waitFor(() -> calendar.getInsertStatements().size() == 2);
        assertEquals(airing.title, calendar.getInsertStatements().get(0).getContentValues().getAsString("title"));

        cells.getChildAt(0).findViewById(R.id.buttonClose).performClick();
        assertEquals(0, AlertsHelper.getInstance().getAlertsCount());
        assertEquals(View.VISIBLE, child(0).findViewById(R.id.textViewNoAlert).getVisibility());
        StandIn.run(300);
        assertEquals("0", text(group(0), R.id.textViewNumber));
    }

    @Test
    public void remoteChosenInTheDeviceListShowsOnItsRow() throws Exception {
        open(null);
        OrangeBox.start();
        remotes(true);
        AndroidUpnpServiceImpl upnp = Robolectric.setupService(AndroidUpnpServiceImpl.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
            new ComponentName(RuntimeEnvironment.getApplication(), AndroidUpnpServiceImpl.class), upnp.onBind(new Intent()));
        final ZappingHelper helper = ZappingHelperFactory.createZappingHelper(mMain.getApplicationContext(), "orange");
        helper.activate();
        StandIn.waitFor(() -> helper.getDevices().size() > 0);

        clickGroup(2);
        ZappingDeviceListActivity list = next(mMain, ZappingDeviceListActivity.class);
        mController.pause();
        ((ViewGroup) list.findViewById(R.id.layoutDevices)).getChildAt(0).performClick();
        StandIn.run(300);
        list.finish();
        mController.resume();
        StandIn.run(300);
        ZappingDevice device = helper.getActiveDevice();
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
        Popup login = startedForResult(social, TwitterLoginActivity.class);
        ShadowWebView web = shadowOf((android.webkit.WebView) login.activity.findViewById(R.id.webView));
        StandIn.waitFor(() -> web.getLastLoadedUrl() != null);
        HttpURLConnection page = (HttpURLConnection) new URL(web.getLastLoadedUrl()).openConnection();
        page.setInstanceFollowRedirects(false);
        web.getWebViewClient().onPageFinished((android.webkit.WebView) login.activity.findViewById(R.id.webView), page.getHeaderField("Location"));
        login.deliver();
        StandIn.waitFor(() -> disconnect.equals(twitter.getText().toString()));
        assertTrue(SettingsHelper.getInstance().getTwitterAccessToken() != null);

        facebook.performClick();
        startedForResult(social, com.velnemex.telestar.ui.popups.FacebookLoginPopupActivity.class).deliver();
        StandIn.run(100);
        assertEquals(disconnect, facebook.getText().toString());
        assertTrue(Session.getActiveSession().isOpened());

        social.finish();
        mController.pause().resume();
        StandIn.run(300);
        String connected = social.getString(R.string.settings_social_connected);
        assertEquals(connected, text(group(3), R.id.textViewTwitterStatus));
        assertEquals(connected, text(group(3), R.id.textViewFacebookStatus));

        twitter.performClick();
        facebook.performClick();
        StandIn.run(100);
        assertNull(SettingsHelper.getInstance().getTwitterAccessToken());
        assertFalse(Session.getActiveSession() != null && Session.getActiveSession().isOpened());
        assertEquals(connect, twitter.getText().toString());
        assertEquals(connect, facebook.getText().toString());
    }

    @Test
    public void pvrAccountLogsInAndOut() throws Exception {
        open(null);
        clickGroup(4);
        PVRLoginPopupActivity popup = next(mMain, PVRLoginPopupActivity.class);
        login(popup, OperatorServer.LOGIN, "wrong");
        StandIn.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && popup.getString(R.string.pvr_popup_error_generic)
            .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        assertNull(SecuredSettingsHelper.getInstance().getFreeLogin());

        login(popup, OperatorServer.LOGIN, OperatorServer.PASSWORD);
        StandIn.waitFor(() -> popup.isFinishing());
        assertEquals(PVRLoginPopupActivity.RESULT_LOGUED, shadowOf(popup).getResultCode());
        assertTrue(FreeHelper.getInstance().isConnected());
        assertEquals(OperatorServer.LOGIN, SecuredSettingsHelper.getInstance().getFreeLogin());
        assertEquals(OperatorServer.PASSWORD, SecuredSettingsHelper.getInstance().getFreePassword());

        clickGroup(4);
        PVRLoginPopupActivity again = next(mMain, PVRLoginPopupActivity.class);
        StandIn.run(100);
        TextView button = (TextView) again.findViewById(R.id.buttonConfirm);
        assertEquals(again.getString(R.string.pvr_popup_button_disconnect), button.getText().toString());
        assertFalse(again.findViewById(R.id.editTextLogin).isEnabled());
        button.performClick();
        StandIn.run(100);
        assertFalse(FreeHelper.getInstance().isConnected());
        assertNull(SecuredSettingsHelper.getInstance().getFreeLogin());
        assertEquals(again.getString(R.string.pvr_popup_button_connect), button.getText().toString());
    }

    @Test
    public void programOnTheFreeLineupIsRecordedAfterLoggingIn() throws Exception {
        SettingsHelper.getInstance().setBouquetID("free");
        lineup("free").activate();
        TVProgramAiring airing = futureAiring();
        OperatorServer.RECORDINGS.clear();
        Intent details = new Intent(RuntimeEnvironment.getApplication(), ProgramDetailsPopupActivity.class)
            .putExtra(ProgramDetailsPopupActivity.EXTRA_PROGRAM_AIRING, airing);
        Activity detailsPopup = Robolectric.buildActivity(ProgramDetailsPopupActivity.class, details).setup().get();
        StandIn.waitFor(() -> detailsPopup.findViewById(R.id.buttonRecord) != null);
        detailsPopup.findViewById(R.id.buttonRecord).performClick();
        PVRRecordPopupActivity record = next(detailsPopup, PVRRecordPopupActivity.class);
        record.findViewById(R.id.buttonStartLess).performClick();
        record.findViewById(R.id.buttonEndMore).performClick();
        record.findViewById(R.id.buttonEndMore).performClick();
        record.findViewById(R.id.buttonConfirm).performClick();

        Popup login = startedForResult(record, PVRLoginPopupActivity.class);
        login((PVRLoginPopupActivity) login.activity, OperatorServer.LOGIN, OperatorServer.PASSWORD);
        login.deliver();
        StandIn.waitFor(() -> record.isFinishing());

        assertEquals(1, OperatorServer.RECORDINGS.size());
        OperatorServer.Recording recording = OperatorServer.RECORDINGS.get(0);
        assertEquals(airing.channel.name, recording.channel);
        assertEquals(airing.channel.name + " (auto)", recording.service);
        assertEquals("internal-disk", recording.disk);
        assertEquals(airing.start - 300, recording.start);
        assertEquals(airing.runtime / 60 + 15, recording.minutes);
    }

    @Test
    public void pushSwitchedOffBlocksPushes() throws Exception {
        open(null);
        clickGroup(5);
        PushStatePopup popup = next(mMain, PushStatePopup.class);
        popup.findViewById(R.id.buttonPush).performClick();
        assertFalse(SettingsHelper.getInstance().getPushNotificationState());
        NotificationManager notifications = (NotificationManager) mMain.getSystemService(Context.NOTIFICATION_SERVICE);
        CapptainReachAgent reach = CapptainReachAgent.getInstance(mMain);
        assertFalse(reach.pushReceived(Intent.CATEGORY_DEFAULT, 7, new Notification()));
        assertEquals(0, shadowOf(notifications).size());
        mController.pause().resume();
        StandIn.run(300);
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
        assertEquals("vers. 1.0.0 (1)", text(about, R.id.textViewVersion));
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
        Popup popup = startedForResult(mMain, LineupsPopupActivity.class);
        TwoWayGridView grid = (TwoWayGridView) popup.activity.findViewById(R.id.gridView);
        StandIn.waitFor(() -> grid.getAdapter() != null && grid.getChildCount() == 2);
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (((TVChannelLineup) grid.getAdapter().getItem(i)).name.equals("free"))
                grid.performItemClick(grid.getChildAt(i), i, i);
        assertTrue(popup.activity.isFinishing());
        popup.deliver();
        assertEquals("free", SettingsHelper.getInstance().getBouquetID());
        assertEquals("free", TVChannelLineup.activeInstance().name);
        assertEquals("7", text(mSettings.getView().findViewById(R.id.frameLineups), R.id.textViewNumber));
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tabletAlertsPopupListsAndRemoves() throws Exception {
        TVProgramAiring airing = futureAiring();
        AlertsHelper.getInstance().addAlert(airing);
        open(null);
        View frame = mSettings.getView().findViewById(R.id.frameAlerts);
        assertEquals("1", text(frame, R.id.textViewNumber));
        frame.performClick();
        Popup popup = startedForResult(mMain, AlertsPopupActivity.class);
        ViewGroup cells = (ViewGroup) popup.activity.findViewById(R.id.layoutAlerts);
        StandIn.waitFor(() -> cells.getChildCount() == 1);
        View window = popup.activity.getWindow().getDecorView();
        assertEquals(popup.activity.getString(R.string.settings_popup_alerts_1_alert), text(window, R.id.textViewMessage));

        cells.getChildAt(0).findViewById(R.id.buttonClose).performClick();
        assertEquals(popup.activity.getString(R.string.settings_popup_alerts_no_alert), text(window, R.id.textViewMessage));
        assertEquals(0, AlertsHelper.getInstance().getAlertsCount());
        popup.activity.finish();
        popup.deliver();
        assertEquals("0", text(frame, R.id.textViewNumber));
    }

    // ------------------------------------------------------------------ the host's part

    /** Launches the app, with a deep link when given. */
    private void launch(String link) {
        Intent intent = link == null ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            : new Intent(Intent.ACTION_VIEW, Uri.parse("telestar://open/" + link));
        mController = Robolectric.buildActivity(MainActivity.class, intent).setup();
        mMain = mController.get();
    }

    /** Launches the app and opens the settings through the deep link, or the menu when null. */
    private Context open(String link) throws Exception {
        launch(link);
        if (link == null) {
            StandIn.waitFor(() -> screen() instanceof NowOnTVScreenFragment && mMain.findViewById(R.id.buttonSettings) != null);
            mMain.findViewById(R.id.buttonSettings).performClick();
        }
        StandIn.waitFor(() -> screen() instanceof SettingsScreenFragment && screen().getView() != null);
        StandIn.run(500);
        mSettings = (SettingsScreenFragment) screen();
        return mMain;
    }

    private Fragment screen() {
        return mMain.getSupportFragmentManager().findFragmentById(R.id.frameContent);
    }

    private int flat(int group) {
        return mSettings.mList.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
    }

    /** The phone row shown at this flat position, scrolled into view. */
    private View row(int position) throws Exception {
        ExpandableListView list = mSettings.mList;
        if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
            list.setSelection(position);
            StandIn.run(300);
        }
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private View group(int group) throws Exception {
        return row(flat(group));
    }

    private View child(int group) throws Exception {
        return row(flat(group) + 1);
    }

    private void clickGroup(int group) throws Exception {
        View row = group(group);
        mSettings.mList.performItemClick(row, flat(group), group);
        StandIn.run(300);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The activity the given one started next (ads and other screens passed over), set up. */
    private static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
        return Robolectric.buildActivity(type, nextIntent(from, type.getName())).setup().get();
    }

    private static Intent nextIntent(Activity from, String classOrAction) throws Exception {
        for (int i = 0; i < 50; i++) {
            Intent intent = shadowOf(from).getNextStartedActivity();
            if (intent == null)
                StandIn.run(100);
            else if (classOrAction.equals(intent.getAction())
                    || intent.getComponent() != null && intent.getComponent().getClassName().equals(classOrAction))
                return intent;
        }
        throw new AssertionError(classOrAction + " not started");
    }

    /** A popup started for a result, and the way its result goes back to the opener. */
    private static final class Popup {
        Activity opener;
        Intent intent;
        Activity activity;

        void deliver() throws Exception {
            StandIn.waitFor(() -> activity.isFinishing());
            shadowOf(opener).receiveResult(intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
            StandIn.run(300);
        }
    }

    private static Popup startedForResult(Activity from, Class<? extends Activity> type) throws Exception {
        for (int i = 0; i < 50; i++) {
            org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
            if (started == null)
                StandIn.run(100);
            else if (started.intent.getComponent() != null && started.intent.getComponent().getClassName().equals(type.getName())) {
                Popup result = new Popup();
                result.opener = from;
                result.intent = started.intent;
                result.activity = Robolectric.buildActivity(type, started.intent).setup().get();
                return result;
            }
        }
        throw new AssertionError(type.getSimpleName() + " not started");
    }

    private static void login(PVRLoginPopupActivity popup, String login, String password) throws Exception {
        ((TextView) popup.findViewById(R.id.editTextLogin)).setText(login);
        ((TextView) popup.findViewById(R.id.editTextPassword)).setText(password);
        popup.findViewById(R.id.buttonConfirm).performClick();
        StandIn.run(100);
    }

    private static TVChannelLineup lineup(final String name) throws Exception {
        return StandIn.onWorker(() -> {
            final StandIn.Answer<Map<String, TVChannelLineup>> all = new StandIn.Answer<Map<String, TVChannelLineup>>();
            TVChannelLineup.availableChannelLineups(lineups -> all.set(lineups));
            return all.get().get(name);
        });
    }

    /** The next airing on channel 1 that starts in more than ten minutes. */
    private static TVProgramAiring futureAiring() throws Exception {
        final StandIn.Answer<TVProgramAiring> next = new StandIn.Answer<TVProgramAiring>();
        TVProgramAiring.nextAiringForChannel(TVChannelLineup.activeInstance().channelForId(1), TimeHelper.now() + 600,
            airing -> next.set(airing));
        return next.get();
    }

    /** The config API's remote-control switches, as a config with remotes would set them. */
    private static void remotes(boolean on) throws Exception {
        for (String name : new String[] { "isFreeRemoteActive", "isOrangeRemoteActive" }) {
            Field field = TVAppConfig.class.getDeclaredField(name);
            field.setAccessible(true);
            field.setBoolean(TVAppConfig.getInstance(), on);
        }
    }

    /** What Now on TV lists: its grid, or its list on phones in list mode. */
    private static int airingsShown(View screen) {
        AdapterView<?> list = (AdapterView<?>) screen.findViewById(R.id.listViewNOTV);
        if (list != null && list.getVisibility() == View.VISIBLE && list.getAdapter() != null)
            return list.getAdapter().getCount();
        TwoWayGridView grid = (TwoWayGridView) screen.findViewById(R.id.gridView);
        return grid.getVisibility() == View.VISIBLE && grid.getAdapter() != null ? grid.getAdapter().getCount() : -1;
    }
}

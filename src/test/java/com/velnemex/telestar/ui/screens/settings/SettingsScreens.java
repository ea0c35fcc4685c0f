/*
 * Base for the settings tests. It launches MainActivity under Robolectric and reaches the settings
 * screen either by deep link or through the settings button on Now on TV. It also gives helpers
 * that find and click rows of the settings' expandable list, catch the activities the app starts,
 * and feed popup results back to their opener. Setup starts StandIn and then runs the same reset
 * that runs after each test, so every test begins and ends with the same lineup, push state and no
 * accounts. Call open before row, group, child or clickGroup, because only open sets mSettings.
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
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowWebView;

import stubs.OperatorServer;

/** What the settings tests share: the app launched against the stand-ins, its screens and popups. */
abstract class SettingsScreens {

    ActivityController<MainActivity> mController;
    MainActivity mMain;
    /**
     * Only open assigns this, so the row helpers cannot be used after launch alone.
     */
    SettingsScreenFragment mSettings;

    @Before
    public void setUp() throws Exception {
        // restore calls StandIn.settle and StandIn.onWorker, so StandIn has to be started before
        // it.
        StandIn.start();
        restore();
    }

    /** Leaves the shared singletons as a fresh install has them: TNT, push on, no account, no remote. */
    @After
    public void restore() throws Exception {
        // Running this reset both before and after each test means state left behind by a failing
        // test does not reach the next one.
        StandIn.settle();
        SettingsHelper.getInstance().setBouquetID(TVChannelLineup.TNT);
        SettingsHelper.getInstance().setPushNotificationState(true);
        SettingsHelper.getInstance().setTwitterAccessToken(null);
        FreeHelper.getInstance().doDisconnect(null);
        // The helper instance is checked for null, so the remote is only deactivated when one
        // exists; the session below is handled the same way.
        if (ZappingHelper.getInstance() != null)
            ZappingHelper.getInstance().deactivate();
        if (Session.getActiveSession() != null)
            Session.getActiveSession().closeAndClearTokenInformation();
        // Looks up the TNT lineup by name among those available and makes it active, which matches
        // the bouquet ID set above.
        lineup(TVChannelLineup.TNT).activate();
    }

    // ------------------------------------------------------------------ the host's part

    /** Launches the app, with a deep link when given. */
    void launch(String link) {
        // With no link, this builds the launcher's MAIN intent; with a link, it builds a VIEW
        // intent whose path is the link appended to the app's open URI.
        Intent intent = link == null ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            : new Intent(Intent.ACTION_VIEW, Uri.parse("telestar://open/" + link));
        // setup runs create, start, postCreate, resume and visible, so the activity is on screen
        // when launch returns.
        mController = Robolectric.buildActivity(MainActivity.class, intent).setup();
        mMain = mController.get();
    }

    /** Launches the app and opens the settings through the deep link, or the menu when null. */
    Context open(String link) throws Exception {
        launch(link);
        if (link == null) {
            // From the launcher, the button is pressed only once Now on TV is in the content
            // frame, the button exists and at least one airing is listed. airingsShown gives -1
            // when nothing is bound, so this check keeps waiting in that case.
            waitLong(() -> screen() instanceof NowOnTVScreenFragment && mMain.findViewById(R.id.buttonSettings) != null && airingsShown(screen().getView()) > 0);
            mMain.findViewById(R.id.buttonSettings).performClick();
        }
        // Both paths end here: wait for the settings fragment to have a view, then let 500 ms of
        // StandIn work run so its list can fill.
        waitLong(() -> screen() instanceof SettingsScreenFragment && screen().getView() != null);
        StandIn.run(500);
        mSettings = (SettingsScreenFragment) screen();
        return mMain;
    }

    Fragment screen() {
        // The current screen is whatever fragment occupies the content frame; this is null before
        // one is added.
        return mMain.getSupportFragmentManager().findFragmentById(R.id.frameContent);
    }

    int flat(int group) {
        // Converts a group index to a flat row position, which depends on which groups above it
        // are expanded. For example, if group 0 is open with two children, group 1 is at flat
        // position 3.
        return mSettings.mList.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
    }

    /** The phone row shown at this flat position, scrolled into view. */
    View row(int position) throws Exception {
        ExpandableListView list = mSettings.mList;
        // Only rows in the visible range exist as children, so a position outside that range is
        // selected first to scroll it into view.
        if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
            list.setSelection(position);
            StandIn.run(300);
        }
        // Child indexes count from the first visible row: with rows 4 to 9 shown, position 6 is
        // child 2.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    View group(int group) throws Exception {
        return row(flat(group));
    }

    View child(int group) throws Exception {
        // The row after a group is its first child only when the group is expanded; otherwise it
        // is the next group.
        return row(flat(group) + 1);
    }

    void clickGroup(int group) throws Exception {
        View row = group(group);
        // The click goes through the list rather than the row view, so the list's own expand and
        // collapse handling runs. The group index is passed as the id.
        mSettings.mList.performItemClick(row, flat(group), group);
        StandIn.run(300);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The activity the given one started next (ads and other screens passed over), set up. */
    static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
        return Robolectric.buildActivity(type, nextIntent(from, type.getName())).setup().get();
    }

    static Intent nextIntent(Activity from, String classOrAction) throws Exception {
        // Polls up to fifty times and runs StandIn for 100 ms only when nothing has been started.
        // A started intent that matches neither the action nor the class name is dropped, which is
        // how ads and other screens are passed over.
        for (int i = 0; i < 50; i++) {
            Intent intent = shadowOf(from).getNextStartedActivity();
            if (intent == null)
                StandIn.run(100);
            else if (classOrAction.equals(intent.getAction())
                    || intent.getComponent() != null && intent.getComponent().getClassName().equals(classOrAction))
                return intent;
        }
        // After fifty polls the search fails the test.
        throw new AssertionError(classOrAction + " not started");
    }

    /** A popup started for a result, and the way its result goes back to the opener. */
    static final class Popup {
        /**
         * The opener receives the popup's result in deliver.
         */
        Activity opener;
        /**
         * This is the request intent; receiveResult uses it to find the request code the opener
         * used.
         */
        Intent intent;
        Activity activity;

        void deliver() throws Exception {
            // Waits until the popup finishes itself, hands its result code and data to the opener
            // as the system would, then runs StandIn so the opener's handling completes.
            StandIn.waitFor(() -> activity.isFinishing());
            shadowOf(opener).receiveResult(intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
            StandIn.run(300);
        }
    }

    static Popup startedForResult(Activity from, Class<? extends Activity> type) throws Exception {
        for (int i = 0; i < 50; i++) {
            // Unlike nextIntent, this reads only activities started for a result, so deliver can
            // later match the request.
            org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
            if (started == null)
                StandIn.run(100);
            else if (started.intent.getComponent() != null && started.intent.getComponent().getClassName().equals(type.getName())) {
                Popup result = new Popup();
                result.opener = from;
                result.intent = started.intent;
                // The popup is built from the same intent, so it receives the extras the opener
                // sent.
                result.activity = Robolectric.buildActivity(type, started.intent).setup().get();
                return result;
            }
        }
        throw new AssertionError(type.getSimpleName() + " not started");
    }

    static void login(PVRLoginPopupActivity popup, String login, String password) throws Exception {
        ((TextView) popup.findViewById(R.id.editTextLogin)).setText(login);
        ((TextView) popup.findViewById(R.id.editTextPassword)).setText(password);
        popup.findViewById(R.id.buttonConfirm).performClick();
        StandIn.run(100);
    }

    static TVChannelLineup lineup(final String name) throws Exception {
        // availableChannelLineups answers through a callback, so the lookup runs on StandIn's
        // worker and Answer holds the map; a name that is not in the map gives null.
        return StandIn.onWorker(() -> {
            final StandIn.Answer<Map<String, TVChannelLineup>> all = new StandIn.Answer<Map<String, TVChannelLineup>>();
            TVChannelLineup.availableChannelLineups(lineups -> all.set(lineups));
            return all.get().get(name);
        });
    }

    /** The next airing on channel 1 that starts in more than ten minutes. */
    static TVProgramAiring futureAiring() throws Exception {
        final StandIn.Answer<TVProgramAiring> next = new StandIn.Answer<TVProgramAiring>();
        // The search starts 600 seconds after now on the active lineup's channel with id 1, which
        // is where the ten-minute margin comes from.
        TVProgramAiring.nextAiringForChannel(TVChannelLineup.activeInstance().channelForId(1), TimeHelper.now() + 600,
            airing -> next.set(airing));
        return next.get();
    }

    /** What Now on TV lists: its grid, or its list on phones in list mode. */
    static int airingsShown(View screen) {
        // The list wins when it is visible and bound. Otherwise the grid's count is used, and -1
        // means neither one has an adapter showing.
        AdapterView<?> list = (AdapterView<?>) screen.findViewById(R.id.listViewNOTV);
        if (list != null && list.getVisibility() == View.VISIBLE && list.getAdapter() != null)
            return list.getAdapter().getCount();
        TwoWayGridView grid = (TwoWayGridView) screen.findViewById(R.id.gridView);
        return grid.getVisibility() == View.VISIBLE && grid.getAdapter() != null ? grid.getAdapter().getCount() : -1;
    }

    /** StandIn.waitFor for the app's first screen, which waits on the lineups' download (slow on a busy host). */
    static void waitLong(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Makes up to four extra waitFor rounds with their timeouts swallowed, and stops early
        // once the condition holds. The final waitFor is outside the try, so its timeout fails the
        // test, giving at most five waits in all.
        for (int i = 0; i < 4 && !condition.call(); i++)
            try {
                StandIn.waitFor(condition);
            } catch (AssertionError e) {
                // again
            }
        StandIn.waitFor(condition);
    }
}

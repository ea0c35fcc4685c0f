/*
 * Drives MainActivity under Robolectric against the TVGuideServer and StandIn backends, checking
 * which screen fragment lands in frameContent and which activity the main activity starts next.
 * Most tests go through launch, which builds and sets up the activity and then polls until the
 * expected fragment class appears, while next takes the application's started intents one at a
 * time. TVGuideServer.data is a static JSON object shared by every test, so tests that edit it
 * undo the edit in a finally block. A recursive text search over the view tree lets checks find a
 * program title without knowing the screen's layout.
 */
package com.velnemex.telestar.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.velnemex.telestar.R;
import com.velnemex.telestar.StandIn;
import com.velnemex.telestar.StandInTest;
import com.velnemex.telestar.TelestarApplication;
import com.velnemex.telestar.model.TVProgramAiring;
import com.velnemex.telestar.ui.popups.InterstitialAdsViewerActivity;
import com.velnemex.telestar.ui.popups.NewVersionPopupActivity;
import com.velnemex.telestar.ui.popups.ProgramDetailsPopupActivity;
import com.velnemex.telestar.ui.screens.alltypes.AllTypesScreenFragment;
import com.velnemex.telestar.ui.screens.buzz.BuzzScreenFragment;
import com.velnemex.telestar.ui.screens.catchup.CatchUpScreenFragment;
import com.velnemex.telestar.ui.screens.epg.EPGScreenFragment;
import com.velnemex.telestar.ui.screens.live.LiveActivity;
import com.velnemex.telestar.ui.screens.news.NewsScreenFragment;
import com.velnemex.telestar.ui.screens.nowontv.NowOnTVScreenFragment;
import com.velnemex.telestar.ui.screens.search.SearchScreenFragment;
import com.velnemex.telestar.ui.screens.selection.SelectionScreenFragment;
import com.velnemex.telestar.ui.screens.settings.SettingsScreenFragment;
import com.velnemex.telestar.ui.screens.tvshow.TVShowScreenFragment;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubs.TVGuideServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends StandInTest {

    /**
     * Returns whatever fragment occupies the content frame, or null before one is attached;
     * callers compare its class, never its identity.
     */
    static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frameContent);
    }

    /**
     * setup takes the activity through create, start and resume, and StandIn.waitFor then blocks
     * until frameContent holds an instance of screen, so the activity is returned already showing
     * that screen.
     */
    static MainActivity launch(Intent intent, final Class<?> screen) throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        StandIn.waitFor(() -> screen.isInstance(screen(activity)));
        return activity;
    }

    /**
     * Removes and returns the oldest intent started through the application's shadow, so each call
     * consumes one; null means the queue is empty, which the background test relies on to drain
     * it.
     */
    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Depth-first search: a TextView matches when its text equals the target ignoring case, so "LE
     * GRAND DÉFI" and "Le Grand Défi" both match, and a ViewGroup matches when any descendant
     * does.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equalsIgnoreCase(text))
            return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text))
                    return true;
        // Views that are neither a matching TextView nor a group with a matching child, including
        // empty groups, end the search for that branch.
        return false;
    }

    @Test
    public void launchShowsTheStandInsAiringsThenTheInterstitial() throws Exception {
        final MainActivity activity = launch(new Intent(Intent.ACTION_MAIN), NowOnTVScreenFragment.class);
        // Tonight's prime time on channel 1 in the stand-in's data
        StandIn.waitFor(() -> shows(screen(activity).getView(), "Le Grand Défi"));
        // The first intent in the queue after launch must be the interstitial, so MainActivity
        // must start nothing before it in this flow.
        assertEquals(InterstitialAdsViewerActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void eachMenuButtonOpensItsScreen() throws Exception {
        final MainActivity activity = launch(new Intent(Intent.ACTION_MAIN), NowOnTVScreenFragment.class);
        // buttons and screens are parallel arrays: clicking buttons[i] must lead to screens[i].
        // NowOnTV comes last, so the loop also checks the way back to the home screen from another
        // screen.
        int[] buttons = {R.id.buttonBuzz, R.id.buttonSelection, R.id.buttonAllTypes, R.id.buttonNews,
                R.id.buttonTVShows, R.id.buttonEPG, R.id.buttonCatchUp, R.id.buttonSettings, R.id.buttonNowOnTV};
        final Class<?>[] screens = {BuzzScreenFragment.class, SelectionScreenFragment.class, AllTypesScreenFragment.class,
                NewsScreenFragment.class, TVShowScreenFragment.class, EPGScreenFragment.class, CatchUpScreenFragment.class,
                SettingsScreenFragment.class, NowOnTVScreenFragment.class};
        for (int i = 0; i < buttons.length; i++) {
            // Each screen is awaited before the next click, so a slow fragment transaction cannot
            // let a later screen satisfy an earlier check.
            activity.findViewById(buttons[i]).performClick();
            final Class<?> screen = screens[i];
            StandIn.waitFor(() -> screen.isInstance(screen(activity)));
        }
    }

    @Test
    public void backTwiceExits() throws Exception {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN), NowOnTVScreenFragment.class);
        // The first back press on the home screen must leave the activity running; only the second
        // finishes it.
        activity.onBackPressed();
        assertTrue(!activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void versionCheckOpensThePopupOnlyForANewerVersion() throws Exception {
        // latest is a live reference into the shared server data, so every change below is served
        // by the server and has to be undone.
        JsonObject latest = TVGuideServer.data.getAsJsonObject("latest");
        String current = latest.get("current").getAsString();
        try {
            // The test expects the popup to appear, so 9.0.0 must compare as newer than the app's
            // own version.
            latest.addProperty("current", "9.0.0");
            // Both promo entries are written before buildActivity, so they are already there when
            // startup asks for the latest data.
            latest.getAsJsonObject("promo").addProperty("iPhone@2", "http://telestar.api.velnemex.com/media/promo.png");
            latest.getAsJsonObject("promo").addProperty("iPad@2", "http://telestar.api.velnemex.com/media/promo.png");
            // Built directly rather than through launch, because launch would wait forever for a
            // screen that never appears while the popup is up.
            final MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
            final Intent[] popup = new Intent[1];
            // The array cell lets the lambda keep the intent it polled; because next consumes
            // intents, the one that ended the wait is only kept here.
            StandIn.waitFor(() -> (popup[0] = next()) != null);
            assertEquals(NewVersionPopupActivity.class.getName(), popup[0].getComponent().getClassName());
            assertEquals("9.0.0", popup[0].getStringExtra("extraNewVersion"));
            // frameContent is still empty: startup stops at the popup and does not open the home
            // screen.
            assertNull(screen(activity));
        } finally {
            // Only current is restored; the two promo entries added above stay in the shared data.
            latest.addProperty("current", current);
        }
        // With the old version back, a fresh launch reaches the home screen and the interstitial
        // again, which shows the popup depended on the newer version.
        launch(new Intent(Intent.ACTION_MAIN), NowOnTVScreenFragment.class);
        assertEquals(InterstitialAdsViewerActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void aProgramSizeWithoutHeightInTheConfigStillOpensTheFirstScreen() throws Exception {
        // Appends a size with no height part to the CDN's list of program sizes; the test passes
        // if startup still reaches NowOnTV.
        JsonArray sizes = TVGuideServer.data.getAsJsonObject("config").getAsJsonObject("cdn").getAsJsonArray("available-program-sizes");
        sizes.add("1280");
        try {
            launch(new Intent(Intent.ACTION_MAIN), NowOnTVScreenFragment.class);
        } finally {
            // Removes the last element, the one appended above, which returns the shared list to
            // what it was before.
            sizes.remove(sizes.size() - 1);
        }
    }

    @Test
    public void deepLinksOpenTheirScreens() throws Exception {
        String[] links = {"news", "schedule/grid", "schedule/selection", "tvseries", "search/journal", "zappings", "lineups"};
        Class<?>[] screens = {NewsScreenFragment.class, EPGScreenFragment.class, SelectionScreenFragment.class,
                TVShowScreenFragment.class, SearchScreenFragment.class, CatchUpScreenFragment.class, SettingsScreenFragment.class};
        for (int i = 0; i < links.length; i++)
            launch(new Intent(Intent.ACTION_VIEW, Uri.parse("telestar://open/" + links[i])), screens[i]);
        // a link without a path opens the home screen
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("telestar://open")), NowOnTVScreenFragment.class);

        // A channel's live link still lands on the home screen and also starts LiveActivity,
        // carrying the channel number as a string extra.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("telestar://open/channels/1/live")), NowOnTVScreenFragment.class);
        final Intent[] live = new Intent[1];
        // Other activities, such as the interstitial, may be started first, so the wait keeps
        // consuming intents until LiveActivity shows up.
        StandIn.waitFor(() -> (live[0] = next()) != null && live[0].getComponent().getClassName().equals(LiveActivity.class.getName()));
        assertEquals("1", live[0].getStringExtra("channelID"));

        // a push's airing link opens the details of what channel 1 airs at 12:30 (its 09:30 program)
        String noon = new SimpleDateFormat("yyyyMMdd").format(new Date()) + "T1230";
        // The path ends in today's date in yyyyMMdd form followed by T1230, taken from the device
        // clock, so the link always names the current day.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("telestar://open/channels/1/airings/" + noon)), NowOnTVScreenFragment.class);
        final Intent[] details = new Intent[1];
        StandIn.waitFor(() -> (details[0] = next()) != null && details[0].getComponent().getClassName().equals(ProgramDetailsPopupActivity.class.getName()));
        // The popup receives the airing itself as a serializable extra, and only its programId is
        // compared.
        assertEquals(1011, ((TVProgramAiring) details[0].getSerializableExtra(ProgramDetailsPopupActivity.EXTRA_PROGRAM_AIRING)).programId);
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeLiveButtonOpensLive() throws Exception {
        // The land qualifier gives the activity its landscape resources, where this test finds
        // buttonLiveStreamLandscap.
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN), NowOnTVScreenFragment.class);
        activity.findViewById(R.id.buttonLiveStreamLandscap).performClick();
        final Intent[] live = new Intent[1];
        StandIn.waitFor(() -> (live[0] = next()) != null && live[0].getComponent().getClassName().equals(LiveActivity.class.getName()));
    }

    @Test
    public void interstitialShowsOnReturnFromTheBackground() throws Exception {
        // The controller is kept so the test can step through the lifecycle itself instead of
        // using launch.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        StandIn.waitFor(() -> screen(controller.get()) instanceof NowOnTVScreenFragment);
        while (next() != null) ;
        controller.pause().stop();
        // Pausing and stopping the only activity must mark the application as backgrounded.
        assertTrue(TelestarApplication.isBackgrounded());
        controller.restart().resume();
        // Restarting and resuming from that state must start the interstitial once more.
        assertEquals(InterstitialAdsViewerActivity.class.getName(), next().getComponent().getClassName());
    }
}

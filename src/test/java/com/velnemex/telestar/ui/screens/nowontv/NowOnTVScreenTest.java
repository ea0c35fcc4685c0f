/*
 * Drives the Now on TV screen end to end through MainActivity under Robolectric. launching()
 * resets the lineup setting and the activated lineup, builds the activity and waits until the
 * content frame holds a NowOnTVScreenFragment. Each test then reads the airings back out of the
 * grid or list adapter with items() and checks them against the period buttons, a synthetic fling,
 * list mode, favourites and a live result handed to the sync listener. Every details popup is
 * recognised by the next started intent, through detailsOpened(). The second test counts adapter
 * change notifications across a stop and start of the activity.
 */
package com.velnemex.telestar.ui.screens.nowontv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jess.ui.TwoWayGridView;
import com.midevik.synchroscreenlib.utils.SSDetectionLiveResult;
import com.velnemex.telestar.R;
import com.velnemex.telestar.StandIn;
import com.velnemex.telestar.StandInTest;
import com.velnemex.telestar.model.TVChannelLineup;
import com.velnemex.telestar.model.TVProgramAiring;
import com.velnemex.telestar.ui.MainActivity;
import com.velnemex.telestar.ui.popups.ProgramDetailsPopupActivity;
import com.velnemex.telestar.util.FavoritesHelper;
import com.velnemex.telestar.util.SettingsHelper;
import com.velnemex.telestar.util.TimeHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Now on TV through MainActivity: periods, swipe, list mode, favourites, details, audio sync. */
@RunWith(RobolectricTestRunner.class)
public class NowOnTVScreenTest extends StandInTest {

    /** MainActivity as launched, with its first screen shown. */
    public static MainActivity launch() throws Exception {
        // Returns only the activity; a test that must drive the lifecycle afterwards, such as the
        // reload test below, uses launching() to keep the controller.
        return launching().get();
    }

    /**
     * Order matters here: the bouquet setting and the activated lineup are both set before the
     * activity is built, so the screen starts from them and not from whatever an earlier test in
     * the same JVM left active.
     */
    static ActivityController<MainActivity> launching() throws Exception {
        // the TNT lineup, loaded again whatever an earlier test activated
        SettingsHelper.getInstance().setBouquetID("tnt");
        TVChannelLineup.fallbackInstance().activate();
        // activeInstance() is called through StandIn.onWorker before the build, so the active
        // lineup is looked up before MainActivity starts.
        StandIn.onWorker(() -> TVChannelLineup.activeInstance());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity main = controller.get();
        // The fragment may not be in frameContent right after setup(), so the controller is handed
        // back only once the lookup by id yields a NowOnTVScreenFragment; a lookup made any
        // earlier could return null or another screen.
        StandIn.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.frameContent) instanceof NowOnTVScreenFragment);
        return controller;
    }

    /** The next details popup the activity started, with the airing it shows. */
    public static TVProgramAiring detailsOpened(MainActivity main) {
        // Drains the queue of started activities and returns the airing extra of the first details
        // popup found. Intents of other classes are consumed on the way and are lost to later
        // checks. Null comes back when the queue runs dry, and the cast is unchecked, so an extra
        // of another type would throw ClassCastException.
        for (Intent intent; (intent = shadowOf(main).getNextStartedActivity()) != null; )
            if (intent.getComponent().getClassName().equals(ProgramDetailsPopupActivity.class.getName()))
                return (TVProgramAiring) intent.getSerializableExtra(ProgramDetailsPopupActivity.EXTRA_PROGRAM_AIRING);
        return null;
    }

    /**
     * Copies the adapter into a list by index. A null adapter, as before the screen has set one,
     * gives an empty list instead of a NullPointerException, so the waitFor conditions below can
     * be evaluated before any data arrives.
     */
    private static List<TVProgramAiring> items(Adapter adapter) {
        List<TVProgramAiring> items = new ArrayList<TVProgramAiring>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++)
            items.add((TVProgramAiring) adapter.getItem(i));
        return items;
    }

    /**
     * True only when the list is non-empty and every airing spans the given time, with start
     * inclusive and start plus runtime exclusive: an airing with start 1000 and runtime 600 covers
     * 1000 through 1599 but not 1600. An empty list gives false, so an adapter not yet filled
     * never passes.
     */
    private static boolean onAir(List<TVProgramAiring> airings, long time) {
        for (TVProgramAiring airing : airings)
            if (!(airing.start <= time && time < airing.start + airing.runtime))
                return false;
        return !airings.isEmpty();
    }

    /**
     * Sends a down, four evenly spaced moves and an up along y = 300, 10 ms apart, with the up at
     * 50 ms. From 50 to 400 the moves land at 137.5, 225, 312.5 and 400, so the gesture covers 350
     * pixels in 50 ms.
     */
    private static void fling(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        for (int i = 1; i <= 4; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 4, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, 300, 0));
    }

    /**
     * One MainActivity is walked through the screen's states in sequence, and each step starts
     * from what the previous one left: tonight, the next period, back to now by swipe, the live
     * panel, list mode, then favourites.
     */
    @Test
    public void periodsSwipeListFavouritesAndDetails() throws Exception {
        MainActivity main = launch();
        NowOnTVScreenFragment screen = (NowOnTVScreenFragment) main.getSupportFragmentManager().findFragmentById(R.id.frameContent);
        final TwoWayGridView grid = (TwoWayGridView) screen.getView().findViewById(R.id.gridView);
        // the starting period is tonight: each channel's prime-time airing
        StandIn.waitFor(() -> items(grid.getAdapter()).size() == 6);
        assertEquals("Le Grand Défi", items(grid.getAdapter()).get(0).title);
        assertEquals(TimeHelper.tonight() + 5 * 60, items(grid.getAdapter()).get(0).start);

        screen.getView().findViewById(R.id.buttonNext).performClick();
        // The count alone is already six for tonight's period, so a first start later than now is
        // what shows the Next click took effect.
        StandIn.waitFor(() -> items(grid.getAdapter()).size() == 6 && items(grid.getAdapter()).get(0).start > TimeHelper.now());
        // a swipe from left to right goes back one period: what is on now
        fling(grid, 50, 400);
        // Six cells also held for the period being left, so the onAir condition is what proves the
        // swipe moved back to the airings running at this moment.
        StandIn.waitFor(() -> onAir(items(grid.getAdapter()), TimeHelper.now()) && items(grid.getAdapter()).size() == 6);
        StandIn.run(1000);
        TVProgramAiring first = items(grid.getAdapter()).get(0);
        // The click is made with a null view, and the popup's airing is compared with the item
        // read from the adapter just before.
        grid.performItemClick(null, 0, 0);
        assertEquals(first, detailsOpened(main));
        // Hands the fragment a result for request 1 with code 0, Activity.RESULT_CANCELED, and no
        // data, as if the details popup had been closed.
        screen.onActivityResult(1, 0, null);

        // the engine hears M6 (zap code 6): the panel shows what M6 has on now, and leads to its details
        assertNotNull(screen.mSynchroScreen);
        // Calls the listener method directly instead of running any detection; the live result
        // carries a channel name and a zap code.
        screen.synchroScreenDidSendLiveResult(new SSDetectionLiveResult("M6", "6"));
        View panel = screen.getView().findViewById(R.id.layoutTDFDetails);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Index 4 is taken as the detected channel's cell, so this depends on the order in which
        // the grid lists the lineup's channels.
        TVProgramAiring onM6 = items(grid.getAdapter()).get(4);
        assertEquals(onM6.title, ((TextView) panel.findViewById(R.id.programme_title)).getText().toString());
        // The panel's plus button must open exactly the airing whose title the panel shows.
        panel.findViewById(R.id.btn_plus).performClick();
        assertEquals(onM6, detailsOpened(main));

        // list mode shows the same period, one row per channel
        screen.getView().findViewById(R.id.switchGridList).performClick();
        final ListView list = (ListView) screen.getView().findViewById(R.id.listViewNOTV);
        // The list becomes visible only after the switch, and its adapter must hold airings on
        // now, the same period the grid was showing.
        StandIn.waitFor(() -> list.getVisibility() == View.VISIBLE && onAir(items(list.getAdapter()), TimeHelper.now()));
        assertEquals(6, list.getAdapter().getCount());
        StandIn.run(1000);
        // Position 1 is the second row, and the popup must carry that row's own adapter item.
        list.performItemClick(null, 1, 1);
        assertEquals(items(list.getAdapter()).get(1), detailsOpened(main));

        // with favourites on, only the favourite channels stay, in lineup order
        FavoritesHelper.setFavoritesIDs(main, new ArrayList<String>(Arrays.asList("13", "1")));
        FavoritesHelper.enableFavorites(main);
        screen.getView().findViewById(R.id.buttonNext).performClick();
        // Two rows and a start later than now confirm both the favourites filter and the period
        // change in one wait.
        StandIn.waitFor(() -> items(list.getAdapter()).size() == 2 && items(list.getAdapter()).get(0).start > TimeHelper.now());
        assertEquals(1, items(list.getAdapter()).get(0).channel.channelId);
        assertEquals(13, items(list.getAdapter()).get(1).channel.channelId);
        // List mode is kept across the reload: the list stays shown and the grid hidden.
        assertTrue(list.getVisibility() == View.VISIBLE && grid.getVisibility() != View.VISIBLE);
    }

    /**
     * The counting observer is registered only after pause and stop, so notifications from the
     * first load are not counted; the wait then needs at least one onChanged after start and
     * resume, with all six cells back.
     */
    @Test
    public void airingsAreReloadedWhenTheAppComesBack() throws Exception {
        ActivityController<MainActivity> controller = launching();
        NowOnTVScreenFragment screen = (NowOnTVScreenFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.frameContent);
        final TwoWayGridView grid = (TwoWayGridView) screen.getView().findViewById(R.id.gridView);
        StandIn.waitFor(() -> items(grid.getAdapter()).size() == 6);

        // the app goes to the background and comes back: the airings are loaded again
        controller.pause().stop();
        // A one-element array, because the anonymous observer can only capture effectively final
        // locals but must still increment the count.
        final int[] reloads = {0};
        grid.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                reloads[0]++;
            }
        });
        controller.start().resume();
        StandIn.waitFor(() -> reloads[0] > 0 && items(grid.getAdapter()).size() == 6);
    }
}

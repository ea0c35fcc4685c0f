package com.velnemex.telestar.ui.screens.epg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnemex.telestar.R;
import com.velnemex.telestar.StandIn;
import com.velnemex.telestar.StandInTest;
import com.velnemex.telestar.model.TVProgramAiring;
import com.velnemex.telestar.ui.MainActivity;
import com.velnemex.telestar.ui.popups.ProgramDetailsPopupActivity;
import com.velnemex.telestar.util.FavoritesHelper;
import com.velnemex.util.ui.epg.EPGView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class EPGScreenTest extends StandInTest {

    /** Opens the grid through its deep link and waits for its first programs. */
    static View openGrid() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("telestar://open/schedule/grid"));
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        StandIn.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.frameContent) instanceof EPGScreenFragment
                && !texts(main.findViewById(R.id.epgView), R.id.textViewTitle).isEmpty());
        return main.getSupportFragmentManager().findFragmentById(R.id.frameContent).getView();
    }

    /** Texts of the shown views with this id under root, in layout order. */
    static List<String> texts(View root, int id) {
        List<String> result = new ArrayList<String>();
        if (root.getVisibility() != View.VISIBLE)
            return result;
        if (root.getId() == id && root instanceof TextView)
            result.add(((TextView) root).getText().toString());
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                result.addAll(texts(((ViewGroup) root).getChildAt(i), id));
        return result;
    }

    /** A slow finger move on the grid (no fling), or a tap when dx = dy = 0. */
    static void touch(View view, float x, float y, float dx, float dy) throws Exception {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 4 && (dx != 0 || dy != 0); step++)
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 2000, MotionEvent.ACTION_MOVE, x + dx * step / 4, y + dy * step / 4, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 10000, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        // the grid's snap animation reposts itself each frame: let frames pass one at a time
        for (int frame = 0; frame < 300; frame++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            if (!shadowOf(Looper.getMainLooper()).isIdle())
                shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    @Test
    public void gridScrollsTogetherJumpsAndOpensDetails() throws Exception {
        View screen = openGrid();
        final EPGView grid = screen.findViewById(R.id.epgView);
        View channels = screen.findViewById(R.id.listChannels);
        View ruler = screen.findViewById(R.id.listTimes);
        // the channel column lists the lineup (tnt) by zap code
        assertEquals(Arrays.asList("1", "2", "3"), texts(channels, R.id.textViewChannelZapCode).subList(0, 3));

        // tonight: prime time is shown, the hour ruler with it
        screen.findViewById(R.id.buttonTonight).performClick();
        StandIn.waitFor(() -> texts(grid, R.id.textViewTitle).contains("Le Grand Défi"));
        assertTrue(texts(ruler, R.id.textViewTimeMajor).contains("21:00"));

        // dragging the grid up by most of a row moves the channel column with it (snapped to the row)
        int row = ((ViewGroup) channels).getChildAt(0).getHeight();
        touch(grid, 100, 100, 0, -row * 3 / 4);
        assertEquals(row, grid.getRealScrollY());
        assertEquals("2", texts(channels, R.id.textViewChannelZapCode).get(0));
        // and sideways the hour ruler follows the grid pixel for pixel
        int x = grid.getRealScrollX();
        int hourLeft = ((ViewGroup) ruler).getChildAt(1).getLeft();
        touch(grid, 200, 100, -150, 0);
        int moved = grid.getRealScrollX() - x;
        assertTrue(moved > 100);
        assertEquals(hourLeft - moved, ((ViewGroup) ruler).getChildAt(1).getLeft());

        // a day button jumps a day ahead of now; that day's programs are loaded when shown
        screen.findViewById(R.id.buttonNow).performClick();
        int now = grid.getRealScrollX();
        View inSixDays = ((ViewGroup) screen.findViewById(R.id.layoutDayButtons)).getChildAt(7);
        inSixDays.performClick();
        assertTrue(inSixDays.isSelected());
        assertEquals(now + 6 * 86400 / 9, grid.getRealScrollX(), 1);
        StandIn.waitFor(() -> !texts(grid, R.id.textViewTitle).isEmpty());

        // a tap on a program opens its details
        View cell = null;
        for (int i = 0; i < grid.getChildCount() && cell == null; i++)
            if (!texts(grid.getChildAt(i), R.id.textViewTitle).isEmpty())
                cell = grid.getChildAt(i);
        touch(grid, cell.getLeft() + cell.getWidth() / 2, cell.getTop() + cell.getHeight() / 2, 0, 0);
        Intent details = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ProgramDetailsPopupActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(texts(cell, R.id.textViewTitle).get(0), ((TVProgramAiring) details.getSerializableExtra("extraProgramAiring")).title);
    }

    @Test
    public void favouritesOfAnotherLineupAreLeftOut() throws Exception {
        FavoritesHelper.enableFavorites(RuntimeEnvironment.getApplication());
        // 22 is only in the "free" lineup, not in the active "tnt"
        FavoritesHelper.setFavoritesIDs(RuntimeEnvironment.getApplication(), Arrays.asList("1", "22", "13"));
        View screen = openGrid();
        StandIn.run(2000);
        assertEquals(Arrays.asList("1", "6"), texts(screen.findViewById(R.id.listChannels), R.id.textViewChannelZapCode));

        // none of them in the lineup: the grid shows no channels
        FavoritesHelper.setFavoritesIDs(RuntimeEnvironment.getApplication(), Arrays.asList("22"));
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("telestar://open/schedule/grid"))).setup().get();
        StandIn.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.frameContent) instanceof EPGScreenFragment);
        StandIn.run(2000);
        assertTrue(texts(main.findViewById(R.id.listChannels), R.id.textViewChannelZapCode).isEmpty());
    }
}

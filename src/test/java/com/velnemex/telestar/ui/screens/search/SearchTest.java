/*
 * Exercises the search screen through three ways in: the menu's search box, a deep link that opens
 * MainActivity on a query, and the cast list popup, whose name click starts MainActivity again.
 * screen() and results() find the fragment in frameContent, with results() waiting until it is a
 * SearchScreenFragment that has a view. started() pulls the next activity of a given class from
 * the application's queue of started activities. Each test reads the channel, series and airing
 * result grids through their adapters and their visibility.
 */
package com.velnemex.telestar.ui.screens.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.jess.ui.TwoWayGridView;
import com.velnemex.telestar.R;
import com.velnemex.telestar.StandIn;
import com.velnemex.telestar.StandInTest;
import com.velnemex.telestar.model.TVChannel;
import com.velnemex.telestar.model.TVProgramAiring;
import com.velnemex.telestar.model.TVSeries;
import com.velnemex.telestar.ui.MainActivity;
import com.velnemex.telestar.ui.popups.ActorsDirectorsPopupActivity;
import com.velnemex.telestar.ui.popups.ProgramDetailsPopupActivity;
import com.velnemex.telestar.ui.screens.nowontv.NowOnTVScreenFragment;
import com.velnemex.telestar.ui.screens.tvshow.TVShowDetailsPopupActivity;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Searching from the menu box, from a link and from a program's cast list. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest extends StandInTest {

    /**
     * Checks the three-letter minimum twice, once from the menu box and once from the results
     * screen's own box, with a full query run in between.
     */
    @Test
    public void menuBoxFindsAiringsAndSeriesThatOpenTheirDetails() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIn.waitFor(() -> screen(main) instanceof NowOnTVScreenFragment);
        EditText box = (EditText) main.findViewById(R.id.frameMenu).findViewById(R.id.editTextSearch);
        // under three letters the menu box sends nothing
        box.setText("ly");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The assertion below relies on this wait: the content must still be Now on TV after it,
        // since a query that had been sent would have replaced it.
        StandIn.run(1000);
        assertTrue(screen(main) instanceof NowOnTVScreenFragment);
        box.setText("lyon");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // results() itself waits for the search screen and its view, so no further wait on the
        // fragment is needed here.
        View results = results(main);
        TwoWayGridView airings = (TwoWayGridView) results.findViewById(R.id.airingsGridView);
        TwoWayGridView series = (TwoWayGridView) results.findViewById(R.id.seriesGridView);
        // Only the series and airings grids are awaited, because for this query the channels
        // section is expected to show its no-result view instead.
        StandIn.waitFor(() -> series.getVisibility() == View.VISIBLE && airings.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, results.findViewById(R.id.channelsNoResult).getVisibility());
        assertEquals("Les Enquêtes de Lyon", ((TVSeries) series.getAdapter().getItem(0)).title);
        // The airing count is kept so it can be compared after the short query typed into the
        // results box.
        int found = airings.getAdapter().getCount();
        for (int i = 0; i < found; i++)
            assertEquals("Les Enquêtes de Lyon", ((TVProgramAiring) airings.getAdapter().getItem(i)).title);

        // Each click must start the matching popup; the extras are read under the literal keys the
        // popups use for a series and for an airing.
        series.performItemClick(null, 0, 0);
        assertEquals("Les Enquêtes de Lyon", ((TVSeries) started(TVShowDetailsPopupActivity.class).getSerializableExtra("extraSerie")).title);
        airings.performItemClick(null, 0, 0);
        assertEquals(airings.getAdapter().getItem(0), started(ProgramDetailsPopupActivity.class).getSerializableExtra("extraProgramAiring"));

        // nor does the screen's own box: the results stay as they are
        EditText again = (EditText) results.findViewById(R.id.editTextSearch);
        again.setText("ly");
        again.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // After two seconds the grid is still visible, the progress bar invisible and the count
        // unchanged; these three together show that no search started.
        StandIn.run(2000);
        assertEquals(View.VISIBLE, airings.getVisibility());
        assertEquals(View.INVISIBLE, results.findViewById(R.id.airingsProgressBar).getVisibility());
        assertEquals(found, airings.getAdapter().getCount());
    }

    @Test
    public void linkFindsChannels() throws Exception {
        // The query in the link's path uses + for a space, so the box must show it decoded with a
        // space and in the case given, and exactly one channel must match.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("telestar://open/search/france+2"))).setup().get();
        View results = results(main);
        TwoWayGridView channels = (TwoWayGridView) results.findViewById(R.id.channelsGridView);
        // Only the channels grid is awaited, since a channel is the only result this query is
        // expected to give.
        StandIn.waitFor(() -> channels.getVisibility() == View.VISIBLE);
        assertEquals("france 2", ((EditText) results.findViewById(R.id.editTextSearch)).getText().toString());
        assertEquals(1, channels.getAdapter().getCount());
        assertEquals("France 2", ((TVChannel) channels.getAdapter().getItem(0)).name);
    }

    @Test
    public void castListSearchesTheNameAndFindsTheActorsAirings() throws Exception {
        // The cast popup is built apart from MainActivity, with one actor and a program title.
        // Clicking the first name starts MainActivity, and that intent is handed to the running
        // controller through newIntent.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        StandIn.waitFor(() -> screen(controller.get()) instanceof NowOnTVScreenFragment);
        Intent cast = new Intent(controller.get(), ActorsDirectorsPopupActivity.class)
                .putStringArrayListExtra(ActorsDirectorsPopupActivity.EXTRA_ACTORS, new ArrayList<String>(Arrays.asList("Sarah Vidal")))
                .putExtra(ActorsDirectorsPopupActivity.EXTRA_PROGRAM_TITLE, "Les Enquêtes de Lyon");
        ActorsDirectorsPopupActivity popup = Robolectric.buildActivity(ActorsDirectorsPopupActivity.class, cast).setup().get();
        ListView names = (ListView) popup.findViewById(R.id.actorsList);
        // The item click is given the row view the adapter builds for position 0, rather than the
        // null view used for the grid clicks.
        names.performItemClick(names.getAdapter().getView(0, null, names), 0, 0);
        controller.newIntent(started(MainActivity.class));

        // the programs she plays in are found through their credits
        View results = results(controller.get());
        TwoWayGridView airings = (TwoWayGridView) results.findViewById(R.id.airingsGridView);
        // Series are expected to come back empty for a person's name while airings are found, so
        // both conditions are awaited together.
        StandIn.waitFor(() -> airings.getVisibility() == View.VISIBLE && results.findViewById(R.id.seriesNoResult).getVisibility() == View.VISIBLE);
        assertEquals("Sarah Vidal", ((EditText) results.findViewById(R.id.editTextSearch)).getText().toString());
        assertEquals(View.VISIBLE, results.findViewById(R.id.channelsNoResult).getVisibility());
        // At least one airing must be found, and every airing found must carry the credited
        // program's title.
        assertTrue(airings.getAdapter().getCount() > 0);
        for (int i = 0; i < airings.getAdapter().getCount(); i++)
            assertEquals("Les Enquêtes de Lyon", ((TVProgramAiring) airings.getAdapter().getItem(i)).title);
    }

    private static Object screen(MainActivity main) {
        // Returns whatever fragment sits in frameContent, or null before one is added, typed as
        // Object so callers test it with instanceof.
        return main.getSupportFragmentManager().findFragmentById(R.id.frameContent);
    }

    private static View results(MainActivity main) throws Exception {
        // Waits for both the class and a non-null view, because a fragment can be in place before
        // its view has been created.
        StandIn.waitFor(() -> screen(main) instanceof SearchScreenFragment && ((SearchScreenFragment) screen(main)).getView() != null);
        return ((SearchScreenFragment) screen(main)).getView();
    }

    /** The next activity the app starts with that class (ads aside). */
    private static Intent started(Class<?> type) throws Exception {
        // A one-element array carries the match out of the lambda passed to StandIn.waitFor.
        Intent[] found = new Intent[1];
        StandIn.waitFor(() -> {
            // Reads the application's shadow, so starts from any activity built in the test are
            // seen. The loop consumes intents until one matches; intents with no component, such
            // as implicit ones, and those of other classes are dropped for good.
            for (Intent i; found[0] == null && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
                if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName()))
                    found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }
}

/*
 * Opens the Selection, AllTypes and Buzz screens inside MainActivity through displayScreen and
 * checks their mosaics and grids against the server data. Each test starts from
 * NowOnTVScreenTest.launch and waits until the requested fragment is in frameContent with a view.
 * NowOnTVScreenTest.detailsOpened tells which airing a click sent to the details popup.
 * onActivityResult is then called by hand, as if that popup had closed. The Selection test also
 * feeds hand-made airings through dataRetieved, so its ranking rules are checked apart from the
 * server.
 */
package com.velnemex.telestar.ui.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jess.ui.TwoWayGridView;
import com.velnemex.telestar.R;
import com.velnemex.telestar.StandIn;
import com.velnemex.telestar.StandInTest;
import com.velnemex.telestar.model.TVChannel;
import com.velnemex.telestar.model.TVChannelLineup;
import com.velnemex.telestar.model.TVProgramAiring;
import com.velnemex.telestar.ui.ApplicationActionResponder.ScreenType;
import com.velnemex.telestar.ui.MainActivity;
import com.velnemex.telestar.ui.components.MosaicLayout;
import com.velnemex.telestar.ui.screens.alltypes.AllTypesScreenFragment;
import com.velnemex.telestar.ui.screens.buzz.BuzzScreenFragment;
import com.velnemex.telestar.ui.screens.nowontv.NowOnTVScreenTest;
import com.velnemex.telestar.ui.screens.selection.SelectionScreenFragment;
import com.velnemex.telestar.util.TimeHelper;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Selection, Genres and Buzz through MainActivity, on the stand-in's tonight and buzz counts. */
@RunWith(RobolectricTestRunner.class)
public class ProgramScreensTest extends StandInTest {

    private static Fragment screen(MainActivity main) {
        // Returns the fragment currently in the content frame, or null when none is attached.
        return main.getSupportFragmentManager().findFragmentById(R.id.frameContent);
    }

    /** Titles of the cells of a mosaic, big cell first. */
    private static List<String> titles(ViewGroup mosaic) {
        // Reads each child's textViewTitle in child order, so index 0 is the mosaic's big cell.
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < mosaic.getChildCount(); i++)
            titles.add(((TextView) mosaic.getChildAt(i).findViewById(R.id.textViewTitle)).getText().toString());
        return titles;
    }

    private static TVProgramAiring airing(TVProgramAiring model, long start, TVProgramAiring.EditorialRating rating) {
        // Copies a real airing so that all other fields stay valid, then sets only the start, the
        // rating and the pick flag; clearing isEditorialPick leaves rating and time to drive the
        // ranking.
        TVProgramAiring airing = new TVProgramAiring(model);
        airing.start = start;
        airing.editorialRating = rating;
        airing.isEditorialPick = false;
        return airing;
    }

    @Test
    public void selectionShowsTheTopRatedAiringsOfTheEvening() throws Exception {
        MainActivity main = NowOnTVScreenTest.launch();
        main.displayScreen(ScreenType.SELECTION);
        // The view is awaited as well as the fragment, because the mosaic is looked up inside it.
        StandIn.waitFor(() -> screen(main) instanceof SelectionScreenFragment && screen(main).getView() != null);
        final SelectionScreenFragment selection = (SelectionScreenFragment) screen(main);
        final MosaicLayout mosaic = (MosaicLayout) selection.getView().findViewById(R.id.layoutMosaic);
        // three-star, two-star and picked airings of tonight; the earliest three-star one in the big cell
        StandIn.waitFor(() -> mosaic.getChildCount() == 4);
        List<String> titles = titles(mosaic);
        assertEquals("LES AVENTURIERS DU LAC", titles.get(0));
        assertTrue(titles.contains("LE GRAND DÉFI") && titles.contains("LE DERNIER TRAIN"));
        mosaic.getChildAt(1).performClick();
        TVProgramAiring opened = NowOnTVScreenTest.detailsOpened(main);
        // Cells show titles in upper case, so the opened airing's title is upper-cased before
        // comparing.
        assertEquals(titles.get(1), opened.title.toUpperCase());
        // Calls the result hook directly, as if the details popup had just closed.
        selection.onActivityResult(1, 0, null);

        // the rules: a three-star airing on air at prime time beats an earlier one, two-star ones
        // follow, and one-star airings fill in while fewer than five are picked
        TVProgramAiring model = opened;
        // Offsets are in seconds before tonight: 7200 is two hours, 60 one minute, 9000 two and a
        // half hours and 9600 two hours forty; the test expects four of these five airings to get
        // cells.
        long tonight = TimeHelper.tonight();
        Map<TVChannel, TVProgramAiring> airings = new HashMap<TVChannel, TVProgramAiring>();
        List<TVChannel> channels = TVChannelLineup.activeInstance().channels;
        airings.put(channels.get(0), airing(model, tonight - 7200, TVProgramAiring.EditorialRating.ThreeStars));
        airings.put(channels.get(1), airing(model, tonight - 60, TVProgramAiring.EditorialRating.ThreeStars));
        airings.put(channels.get(2), airing(model, tonight - 9000, TVProgramAiring.EditorialRating.TwoStars));
        airings.put(channels.get(3), airing(model, tonight - 9600, TVProgramAiring.EditorialRating.OneStar));
        airings.put(channels.get(4), airing(model, tonight, TVProgramAiring.EditorialRating.Unknown));
        // Hands the map straight to the screen without the server, so the mosaic is rebuilt from
        // these five airings alone.
        selection.dataRetieved(2, airings);
        StandIn.waitFor(() -> mosaic.getChildCount() == 4);
        mosaic.getChildAt(0).performClick();
        // Channel 1's three-star airing, one minute before tonight, takes the big cell from
        // channel 0's three-star airing two hours earlier.
        assertEquals(airings.get(channels.get(1)), NowOnTVScreenTest.detailsOpened(main));
        selection.onActivityResult(1, 0, null);
        mosaic.getChildAt(1).performClick();
        // Index 1 must hold channel 3's one-star airing, which has the earliest start of the rest
        // at tonight - 9600.
        assertEquals(airings.get(channels.get(3)), NowOnTVScreenTest.detailsOpened(main));

        // Once the one-star and unrated airings are gone and the rest are set to Unknown, no
        // airing qualifies; StandIn.run lets the screen update before noSelection must be visible.
        airings.remove(channels.get(3));
        airings.remove(channels.get(4));
        for (TVProgramAiring airing : airings.values())
            airing.editorialRating = TVProgramAiring.EditorialRating.Unknown;
        selection.dataRetieved(2, airings);
        StandIn.run(500);
        assertEquals(View.VISIBLE, selection.getView().findViewById(R.id.noSelection).getVisibility());
    }

    @Test
    public void genresCountTheAiringsOfThePeriodAndOpenThem() throws Exception {
        MainActivity main = NowOnTVScreenTest.launch();
        main.displayScreen(ScreenType.ALLTYPES);
        StandIn.waitFor(() -> screen(main) instanceof AllTypesScreenFragment && screen(main).getView() != null);
        final View view = screen(main).getView();
        // the screen starts on what is on now
        final TextView films = (TextView) view.findViewById(R.id.textViewFilmCount);
        // Counts start out empty; a non-empty info count shows that the first load finished before
        // the tonight button is pressed.
        StandIn.waitFor(() -> !"".equals(((TextView) view.findViewById(R.id.textViewInfoCount)).getText().toString()));
        view.findViewById(R.id.buttonTonight).performClick();
        // tonight: three films (France 3, M6, ARTE), one series, one sport, one show, nothing else
        // (the tiles do not change at once: all counts are awaited together)
        int[] counts = {R.id.textViewTVShowCount, R.id.textViewSportCount, R.id.textViewEntertainmentCount,
            R.id.textViewMagazineCount, R.id.textViewInfoCount, R.id.textViewTeensCount};
        // Parallel to counts, in the same order.
        String[] expected = {"1", "1", "1", "0", "0", "0"};
        StandIn.waitFor(() -> {
            // Each pass reads every tile, so the wait only ends when all seven counts match at the
            // same time.
            boolean shown = "3".equals(films.getText().toString());
            for (int i = 0; i < counts.length; i++)
                shown &= expected[i].equals(((TextView) view.findViewById(counts[i])).getText().toString());
            return shown;
        });
        // The info tile, at a count of 0, must be disabled.
        assertFalse(view.findViewById(R.id.layoutInfo).isEnabled());

        // a genre opens its airings, by channel number, and an airing its details
        view.findViewById(R.id.layoutFilm).performClick();
        TwoWayGridView grid = (TwoWayGridView) view.findViewById(R.id.gridView);
        assertEquals(View.VISIBLE, grid.getVisibility());
        // Three cells, one for each film counted above.
        assertEquals(3, grid.getAdapter().getCount());
        // its cells have the size worked out at the grid's first layout
        StandIn.run(1000);
        // After StandIn.run(1000), all three cells must be laid out with a width and a height
        // above zero.
        assertTrue(grid.getChildCount() == 3 && grid.getChildAt(2).getWidth() > 0 && grid.getChildAt(2).getHeight() > 0);
        // Zap codes 3, 6 and 7 rise from cell to cell, which shows the grid is ordered by channel
        // number.
        int[] zapCodes = {3, 6, 7};
        for (int i = 0; i < 3; i++)
            assertEquals(zapCodes[i], ((TVProgramAiring) grid.getAdapter().getItem(i)).channel.zapCode);
        // Clicking the third cell must open exactly the airing the adapter holds at position 2.
        grid.performItemClick(null, 2, 2);
        assertEquals(grid.getAdapter().getItem(2), NowOnTVScreenTest.detailsOpened(main));
    }

    @Test
    public void buzzShowsTheMostTweetedAiringsOnAir() throws Exception {
        MainActivity main = NowOnTVScreenTest.launch();
        main.displayScreen(ScreenType.BUZZ);
        StandIn.waitFor(() -> screen(main) instanceof BuzzScreenFragment && screen(main).getView() != null);
        final MosaicLayout mosaic = (MosaicLayout) screen(main).getView().findViewById(R.id.layoutMosaic);
        StandIn.waitFor(() -> mosaic.getChildCount() > 0);
        // the stand-in counts each airing's tweets: the cells follow those counts, highest first
        JsonObject data = JsonParser.parseReader(new FileReader("stubs/data/tvguide.json")).getAsJsonObject();
        List<Integer> buzz = new ArrayList<Integer>();
        List<String> titles = titles(mosaic);
        for (int i = 0; i < mosaic.getChildCount(); i++) {
            mosaic.getChildAt(i).performClick();
            TVProgramAiring airing = NowOnTVScreenTest.detailsOpened(main);
            assertEquals(titles.get(i), airing.title.toUpperCase());
            // Every cell must be on air: it starts at or before now, and now comes before its
            // start plus its runtime.
            assertTrue(airing.start <= TimeHelper.now() && TimeHelper.now() < airing.start + airing.runtime);
            // Matches programs by id; an id that appeared twice in the data would add two counts
            // for one cell.
            for (JsonElement program : data.getAsJsonArray("programs"))
                if (program.getAsJsonObject().get("id").getAsInt() == airing.programId)
                    buzz.add(program.getAsJsonObject().get("buzz").getAsInt());
            // Closes the details as before, so the next cell can be clicked.
            screen(main).onActivityResult(1, 0, null);
        }
        // Counts must never rise from one cell to the next: 12, 7, 7 passes and 7, 12 fails, with
        // the whole list shown in the failure message.
        for (int i = 1; i < buzz.size(); i++)
            assertTrue(buzz.toString(), buzz.get(i - 1) >= buzz.get(i));
    }
}

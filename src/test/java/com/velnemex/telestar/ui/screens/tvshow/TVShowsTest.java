/*
 * Robolectric tests of the Series screen and its popups, each reached by a deep link into
 * MainActivity. They cover the series grid and its genre filter buttons, and a series' details
 * with its next airing, media, website, tweets, mail and Facebook sharing. They also cover the
 * seasons and episode grids, an episode's details and its next broadcast. The app's startActivity
 * calls only queue intents here, so each test takes the queued intent through started and builds
 * the popup from it itself. started consumes the application's queue, so any intent ahead of the
 * match is lost to later calls.
 */
package com.velnemex.telestar.ui.screens.tvshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.Session;
import com.jess.ui.TwoWayGridView;
import com.velnemex.telestar.R;
import com.velnemex.telestar.StandIn;
import com.velnemex.telestar.StandInTest;
import com.velnemex.telestar.model.TVProgram;
import com.velnemex.telestar.model.TVProgramAiring;
import com.velnemex.telestar.model.TVSeries;
import com.velnemex.telestar.ui.MainActivity;
import com.velnemex.telestar.ui.popups.FacebookLoginPopupActivity;
import com.velnemex.telestar.ui.popups.LiveTweetPopupActivity;
import com.velnemex.telestar.ui.popups.MediaGalerieActivity;
import com.velnemex.telestar.ui.popups.ProgramDetailsPopupActivity;
import com.velnemex.telestar.util.TimeHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The Series screen, a series' details, its seasons and episodes, from a link into MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class TVShowsTest extends StandInTest {

    @Test
    public void seriesGridAndItsGenreFilter() throws Exception {
        MainActivity main = open("tvseries");
        View screen = main.getSupportFragmentManager().findFragmentById(R.id.frameContent).getView();
        TwoWayGridView grid = (TwoWayGridView) screen.findViewById(R.id.gridView);
        // The grid fills after the screen appears, so the test waits for both series before
        // reading titles.
        StandIn.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        assertEquals(Arrays.asList("Les Enquêtes de Lyon", "Docteur Marion"), titles(grid));

        // a genre button keeps the series whose tags hold the genre; the first button shows all again
        ViewGroup filters = (ViewGroup) screen.findViewById(R.id.layoutFilterSeries);
        // There are three buttons: the first shows every series, and each of the other two shows
        // one genre.
        StandIn.waitFor(() -> filters.getChildCount() == 3);
        assertEquals("POLICIER", ((Button) filters.getChildAt(1)).getText().toString());
        // Each filter is asserted right after its click with no wait, so the adapter has to change
        // during the click itself.
        filters.getChildAt(1).performClick();
        assertEquals(Arrays.asList("Les Enquêtes de Lyon"), titles(grid));
        filters.getChildAt(2).performClick();
        assertEquals(Arrays.asList("Docteur Marion"), titles(grid));
        filters.getChildAt(0).performClick();
        assertEquals(Arrays.asList("Les Enquêtes de Lyon", "Docteur Marion"), titles(grid));

        // A null view is enough for performItemClick here. Position 1 is the second series in grid
        // order, and the details popup receives that series as its extra.
        grid.performItemClick(null, 1, 1);
        assertEquals("Docteur Marion", ((TVSeries) started(TVShowDetailsPopupActivity.class).getSerializableExtra(TVShowDetailsPopupActivity.EXTRA_SERIE)).title);
    }

    @Test
    public void seriesDetailsNextAiringMediaLinksAndSharing() throws Exception {
        // No session may be open, so the Facebook share at the end goes through the sign-in popup.
        if (Session.getActiveSession() != null)
            Session.getActiveSession().closeAndClearTokenInformation();
        ActivityController<TVShowDetailsPopupActivity> controller = details();
        TVShowDetailsPopupActivity details = controller.get();
        assertEquals("LES ENQUÊTES DE LYON", text(details, R.id.textViewTitle));
        assertEquals("La commissaire Roche enquête entre Rhône et Saône.", text(details, R.id.textViewSummary));

        // The next airing row appears only once an airing is found, and its button opens that
        // airing's program details.
        StandIn.waitFor(() -> details.findViewById(R.id.layoutNextAiringDate).getVisibility() == View.VISIBLE);
        details.findViewById(R.id.buttonNextAiring).performClick();
        TVProgramAiring next = (TVProgramAiring) started(ProgramDetailsPopupActivity.class).getSerializableExtra("extraProgramAiring");
        assertEquals("Les Enquêtes de Lyon", next.title);
        assertTrue(next.start > TimeHelper.now());

        // Photos and videos each open the gallery with their own media list: two photos and one
        // video.
        StandIn.waitFor(() -> details.findViewById(R.id.buttonVideos).getVisibility() == View.VISIBLE);
        details.findViewById(R.id.buttonPhotos).performClick();
        assertEquals(2, ((List<?>) started(MediaGalerieActivity.class).getSerializableExtra("extraMediaList")).size());
        details.findViewById(R.id.buttonVideos).performClick();
        assertEquals(1, ((List<?>) started(MediaGalerieActivity.class).getSerializableExtra("extraMediaList")).size());

        details.findViewById(R.id.buttonNet).performClick();
        // The website button starts a plain VIEW intent rather than an app activity, so it is
        // matched by action.
        assertEquals(Uri.parse("http://www.enquetes-lyon.example/"), started(Intent.ACTION_VIEW).getData());

        details.findViewById(R.id.buttonTwitter).performClick();
        assertEquals(Arrays.asList("EnquetesLyon"), started(LiveTweetPopupActivity.class).getStringArrayListExtra("twitterTags"));

        StandIn.waitFor(() -> details.findViewById(R.id.progressBarPreview).getVisibility() == View.GONE);
        details.findViewById(R.id.buttonMail).performClick();
        // The mail goes through a chooser, so the mail itself is the chooser's EXTRA_INTENT. Its
        // subject names the series and its HTML body names the channel.
        Intent mail = started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("Les Enquêtes de Lyon"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_HTML_TEXT).contains("France 2"));

        // Facebook sign-in comes first; the popup is paused behind it and resumed after its result
        details.findViewById(R.id.buttonFacebook).performClick();
        Intent facebookIntent = started(FacebookLoginPopupActivity.class);
        // Pausing here and resuming after receiveResult match the system's order, with the details
        // popup paused behind sign-in.
        controller.pause();
        Activity facebook = Robolectric.buildActivity(FacebookLoginPopupActivity.class, facebookIntent).setup().get();
        StandIn.waitFor(() -> facebook.isFinishing());
        // Only the result code goes back; no data intent is passed.
        shadowOf(details).receiveResult(facebookIntent, shadowOf(facebook).getResultCode(), null);
        controller.resume();
        // The confirmation toast shows that the share continued after the popup resumed with the
        // sign-in result.
        StandIn.waitFor(() -> details.getString(R.string.facebook_post_done).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void seasonsEpisodesEpisodeDetailsAndNextBroadcast() throws Exception {
        TVShowDetailsPopupActivity details = details().get();
        details.findViewById(R.id.buttonEpisodes).performClick();
        // The seasons popup is built from the intent the episodes button started.
        Activity seasons = Robolectric.buildActivity(TVShowEpisodesPopupActivity.class, started(TVShowEpisodesPopupActivity.class)).setup().get();
        List<TwoWayGridView> grids = new ArrayList<TwoWayGridView>();
        // Collects grids depth first, so index 0 is the first grid in layout order. Two seasons
        // give two grids, holding two episodes and one episode.
        grids(seasons.findViewById(R.id.root), grids);
        assertEquals(2, grids.size());
        StandIn.waitFor(() -> grids.get(0).getAdapter() != null && grids.get(0).getAdapter().getCount() == 2
                && grids.get(1).getAdapter() != null && grids.get(1).getAdapter().getCount() == 1);
        // an episode without artwork keeps its placeholder, with no spinner over it
        StandIn.waitFor(() -> grids.get(0).getChildCount() == 2);
        assertEquals(View.GONE, grids.get(0).getChildAt(0).findViewById(R.id.progressBar).getVisibility());

        grids.get(0).performItemClick(null, 0, 0);
        Intent episodeIntent = started(EpisodeDetailsPopupActivity.class);
        // The episode intent carries the program, whose subtitle names the episode.
        assertEquals("Le pont", ((TVProgram) episodeIntent.getSerializableExtra(EpisodeDetailsPopupActivity.EXTRA_EPISODE)).subtitle);
        Activity episode = Robolectric.buildActivity(EpisodeDetailsPopupActivity.class, episodeIntent).setup().get();
        assertEquals("Le pont", text(episode, R.id.textViewEpisodeSubtitle));
        assertEquals("Un corps sous un pont du Rhône.", text(episode, R.id.textViewEpisodeSummary));
        View nextBroadcast = episode.findViewById(R.id.frameLayoutNextDiffusion);
        // The next-broadcast frame is visible and, when clicked, opens program details for an
        // airing of the series on its channel.
        assertEquals(View.VISIBLE, nextBroadcast.getVisibility());
        nextBroadcast.performClick();
        TVProgramAiring airing = (TVProgramAiring) started(ProgramDetailsPopupActivity.class).getSerializableExtra("extraProgramAiring");
        assertEquals("Les Enquêtes de Lyon", airing.title);
        assertEquals("France 2", airing.channel.name);
    }

    /** The details of the series with id 1, opened by a link as the Series screen opens them. */
    private static ActivityController<TVShowDetailsPopupActivity> details() throws Exception {
        // Opens the Series screen at series 1 by link and builds the details popup from the intent
        // it starts. The controller is returned so callers can pause and resume the popup.
        open("tvseries/1");
        return Robolectric.buildActivity(TVShowDetailsPopupActivity.class, started(TVShowDetailsPopupActivity.class)).setup();
    }

    private static MainActivity open(String path) throws Exception {
        // Waits only until the Series fragment is the content; its grid may still be empty at that
        // point.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("telestar://open/" + path))).setup().get();
        StandIn.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.frameContent) instanceof TVShowScreenFragment);
        return main;
    }

    private static List<String> titles(TwoWayGridView grid) {
        List<String> titles = new ArrayList<String>();
        // Titles come back in adapter order, which reflects the active genre filter.
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            titles.add(((TVSeries) grid.getAdapter().getItem(i)).title);
        return titles;
    }

    private static void grids(View view, List<TwoWayGridView> found) {
        // Recurses through view groups only; a grid's own children are not searched.
        if (view instanceof TwoWayGridView)
            found.add((TwoWayGridView) view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                grids(((ViewGroup) view).getChildAt(i), found);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The next activity the app starts with that class or action (ads aside). */
    private static Intent started(Object what) throws Exception {
        // A Class is matched by its full class name; anything else is cast to a String and matched
        // as an action.
        String name = what instanceof Class ? ((Class<?>) what).getName() : (String) what;
        Intent[] found = new Intent[1];
        StandIn.waitFor(() -> {
            // Each intent is taken off the application's queue as it is read, so non-matching
            // intents are dropped. The loop stops at the first match, and a later call resumes
            // after it.
            for (Intent i; found[0] == null && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
                if (name.equals(i.getAction()) || (i.getComponent() != null && name.equals(i.getComponent().getClassName())))
                    found[0] = i;
            return found[0] != null;
        });
        // Once the wait succeeds, found[0] holds the match; otherwise waitFor has already failed
        // the test.
        return found[0];
    }
}

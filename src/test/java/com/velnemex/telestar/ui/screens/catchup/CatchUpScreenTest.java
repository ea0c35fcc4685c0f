/*
 * Opens the catch-up screen in MainActivity through a deep link under Robolectric and checks its
 * three horizontal grids. The zapping clips play in the screen's embedded video fragment. An
 * orientation change toggles full-screen playback. The selection grid holds only three-star
 * airings, and the buzz grid is ordered by tweet count and opens the program details popup. The
 * helper played reads what the fragment's VideoView was given, and StandIn.waitFor polls each
 * condition while loading runs in the background. The steps run in order because each relies on
 * the screen state the previous one left.
 */
package com.velnemex.telestar.ui.screens.catchup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.jess.ui.TwoWayGridView;
import com.velnemex.telestar.R;
import com.velnemex.telestar.StandIn;
import com.velnemex.telestar.StandInTest;
import com.velnemex.telestar.model.TVProgramAiring;
import com.velnemex.telestar.model.TVProgramAiringExtended;
import com.velnemex.telestar.ui.MainActivity;
import com.velnemex.telestar.ui.popups.ProgramDetailsPopupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CatchUpScreenTest extends StandInTest {
    private static final String ZAPPING = "http://telestar.api.velnemex.com/media/zapping/";

    /**
     * Returns null until the video fragment exists and has inflated its view, so polled conditions
     * stay false instead of throwing while the fragment is still attaching.
     */
    static String played(CatchUpScreenFragment screen) {
        if (screen.videoFragment == null || screen.videoFragment.getView() == null)
            return null;
        VideoView video = screen.videoFragment.getView().findViewById(R.id.videoView);
        // No real playback happens, so the path comes from what Robolectric's shadow recorded on
        // the VideoView.
        return shadowOf(video).getVideoPath();
    }

    @Test
    public void zappingsPlayFullScreenAndBuzzAndSelectionStrips() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("telestar://open/zappings"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, link).setup();
        final MainActivity main = controller.get();
        // The deep link's fragment transaction can land after setup returns, so frameContent is
        // polled rather than read at once.
        StandIn.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.frameContent) instanceof CatchUpScreenFragment);
        final CatchUpScreenFragment screen = (CatchUpScreenFragment) main.getSupportFragmentManager().findFragmentById(R.id.frameContent);
        View v = screen.getView();
        final TwoWayGridView zappings = v.findViewById(R.id.zappingGridView);
        final TwoWayGridView buzz = v.findViewById(R.id.buzzGridView);
        final TwoWayGridView selection = v.findViewById(R.id.selectionGridView);

        // the zapping strip, newest first; the newest plays once the preroll is over
        StandIn.waitFor(() -> zappings.getAdapter() != null && zappings.getAdapter().getCount() == 3);
        // each with its thumbnail
        StandIn.waitFor(() -> {
            // Child 0 is the first laid-out cell. Waiting continues until its drawable is a
            // BitmapDrawable whose bitmap is 256 pixels wide; any other drawable yields null.
            ImageView thumbnail = zappings.getChildAt(0).findViewById(R.id.imageViewPreview);
            Bitmap shown = thumbnail.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) thumbnail.getDrawable()).getBitmap() : null;
            return shown != null && shown.getWidth() == 256;
        });
        // The first, newest zapping is the one expected to start once the preroll is over.
        StandIn.waitFor(() -> (ZAPPING + "1.mp4").equals(played(screen)));
        // another zapping plays when tapped
        zappings.performItemClick(zappings.getChildAt(1), 1, 1);
        // The tap at position 1 must swap the fragment's video to the second clip.
        StandIn.waitFor(() -> (ZAPPING + "2.mp4").equals(played(screen)));

        // a change while upright, before any full screen, leaves the layout as it is
        controller.configurationChange();
        // A configuration change in portrait must not collapse the strips layout.
        assertEquals(View.VISIBLE, v.findViewById(R.id.layoutZapping).getVisibility());

        // turning the phone sideways plays full screen, hiding the app's top bar and the strips, and back
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertEquals(View.GONE, main.findViewById(R.id.frameTopbar).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.layoutZapping).getVisibility());
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        assertEquals(View.VISIBLE, main.findViewById(R.id.frameTopbar).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.layoutZapping).getVisibility());

        // yesterday's top-rated airings
        StandIn.waitFor(() -> selection.getAdapter() != null && selection.getAdapter().getCount() > 0);
        // Every item the selection adapter holds, not only the visible ones, must carry the
        // ThreeStars rating.
        for (int i = 0; i < selection.getAdapter().getCount(); i++)
            assertEquals(TVProgramAiring.EditorialRating.ThreeStars, ((TVProgramAiring) selection.getAdapter().getItem(i)).editorialRating);

        // the last 24 hours' buzz, most tweeted first, each cell showing its count
        StandIn.waitFor(() -> buzz.getAdapter() != null && buzz.getAdapter().getCount() > 0);
        // Gives queued UI work half a second so the cells' count labels are bound before they are
        // read.
        StandIn.run(500);
        // Starting at Integer.MAX_VALUE lets the first item pass the non-increasing check.
        int previous = Integer.MAX_VALUE;
        for (int i = 0; i < buzz.getAdapter().getCount(); i++) {
            TVProgramAiringExtended airing = (TVProgramAiringExtended) buzz.getAdapter().getItem(i);
            // Start times are in seconds and must fall within the last 86400 seconds, with 60
            // seconds of slack. For example, with now at 100000 the earliest accepted start is
            // 13540.
            assertTrue(airing.start >= System.currentTimeMillis() / 1000 - 86400 - 60);
            assertTrue(airing.buzz_twitter <= previous);
            previous = airing.buzz_twitter;
        }
        TVProgramAiringExtended top = (TVProgramAiringExtended) buzz.getAdapter().getItem(0);
        assertTrue(top.buzz_twitter > 0);
        // The first cell's label must show exactly what getBuzzTwitterString gives for the top
        // airing.
        assertEquals(String.valueOf(top.getBuzzTwitterString()), ((TextView) buzz.getChildAt(0).findViewById(R.id.cartouche_bas_texte)).getText().toString());

        // a buzz airing opens its details
        buzz.performItemClick(buzz.getChildAt(0), 0, 0);
        // Robolectric only records started activities, so the details intent is taken from the
        // application's queue.
        Intent details = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ProgramDetailsPopupActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(top.title, ((TVProgramAiring) details.getSerializableExtra("extraProgramAiring")).title);
    }
}

package com.velnemex.telestar.ui.screens.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.jess.ui.TwoWayGridView;
import com.misavo.adapters.GoogleIMA3Adapter;
import com.velnemex.telestar.R;
import com.velnemex.telestar.StandIn;
import com.velnemex.telestar.StandInTest;
import com.velnemex.telestar.model.TVChannel;
import com.velnemex.telestar.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class LiveActivityTest extends StandInTest {
    private static final String LIVE = "http://telestar.api.velnemex.com/live/1/";

    /** Follows the channel's live deep link: MainActivity starts LiveActivity with its intent. */
    static LiveActivity openLive(int channel) throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("telestar://open/channels/" + channel + "/live"));
        Robolectric.buildActivity(MainActivity.class, link).setup();
        final Intent[] live = new Intent[1];
        StandIn.waitFor(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(LiveActivity.class.getName()))
                live[0] = next;
            return live[0] != null;
        });
        assertEquals(String.valueOf(channel), live[0].getStringExtra("channelID"));
        return Robolectric.buildActivity(LiveActivity.class, live[0]).setup().get();
    }

    /** What the video view was given once the preroll (if any) is over. */
    static String playing(final LiveActivity live, final String expected) throws Exception {
        final ShadowVideoView video = shadowOf((VideoView) live.findViewById(R.id.videoViewMedia));
        StandIn.waitFor(() -> expected.equals(video.getVideoURIString()));
        return video.getVideoURIString();
    }

    static int ads(LiveActivity live) {
        return ((ViewGroup) live.findViewById(R.id.layout_video_ads)).getChildCount();
    }

    @Test
    public void highestBandwidthAfterPrerollThenFailoverAndPrerollEveryN() throws Exception {
        final LiveActivity live = openLive(1);
        // the preroll runs first (the description names a misavo ad server), an IMA ad played by the app's adapter
        StandIn.waitFor(() -> ads(live) == 1);
        ViewGroup ad = (ViewGroup) ((ViewGroup) live.findViewById(R.id.layout_video_ads)).getChildAt(0);
        assertTrue(ad.getChildAt(0) instanceof GoogleIMA3Adapter);
        // its ad UI container (over the player) fills the adapter
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, ((ViewGroup) ad.getChildAt(0)).getChildAt(1).getLayoutParams().height);
        // the flash variant is left out; of the hls master playlist the highest bandwidth plays
        playing(live, LIVE + "2400000/index.m3u8");
        assertEquals(0, ads(live));
        VideoView video = live.findViewById(R.id.videoViewMedia);
        MediaPlayer.OnErrorListener error = shadowOf(video).getOnErrorListener();

        // on error the next lower bandwidth, then the next; once all failed the channel is asked again
        error.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        playing(live, LIVE + "1200000/index.m3u8");
        error.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        playing(live, LIVE + "800000/index.m3u8");
        error.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        playing(live, LIVE + "2400000/index.m3u8");

        // uninterrupted_count 2: after two videos, a preroll again before the next one
        MediaPlayer.OnCompletionListener completion = shadowOf(video).getOnCompletionListener();
        completion.onCompletion(null);
        playing(live, LIVE + "1200000/index.m3u8");
        assertEquals(0, ads(live));
        completion.onCompletion(null);
        StandIn.waitFor(() -> ads(live) == 1);
        playing(live, LIVE + "800000/index.m3u8");
    }

    @Test
    public void withoutVideoAdTheChannelPlaysAtOnce() throws Exception {
        System.setProperty("stubs.ads.nofill", "ima");
        try {
            final LiveActivity live = openLive(1);
            playing(live, LIVE + "2400000/index.m3u8");
            assertEquals(0, ads(live));
        } finally {
            System.clearProperty("stubs.ads.nofill");
        }
    }

    @Test
    public void webPlayerVariantAndChannelStrip() throws Exception {
        final LiveActivity live = openLive(13);
        final DailyMotionWebView web = live.findViewById(R.id.webplayer);
        StandIn.waitFor(() -> web.getVisibility() == View.VISIBLE);
        assertEquals("https://player.example/mobile/android/DMPlayer.html", shadowOf(web).getLastLoadedUrl());
        assertEquals("x6direct", web.getDMId());
        assertEquals(View.INVISIBLE, live.findViewById(R.id.videoViewMedia).getVisibility());

        // the strip lists the web TV lineup; France 2's direct playlist plays in the video view after its preroll
        final TwoWayGridView strip = live.findViewById(R.id.channelLiveGridView);
        assertEquals(3, strip.getAdapter().getCount());
        int france2 = 0;
        while (!((TVChannel) strip.getAdapter().getItem(france2)).name.equals("France 2"))
            france2++;
        strip.performItemClick(strip.getChildAt(france2), france2, france2);
        StandIn.waitFor(() -> ads(live) == 1);
        playing(live, "http://telestar.api.velnemex.com/live/2/1500000/index.m3u8");
        assertEquals(View.INVISIBLE, web.getVisibility());
    }
}

/*
 * Opens ProgramDetailsPopupActivity on airings found in the active channel lineup, then follows
 * each action button into the activity it starts and checks what that activity shows. Before each
 * test the StandIn backend is started and configured, the bouquet is set to free and the lineup is
 * reloaded. After each test the bouquet goes back to tnt and any zapping helper is deactivated, so
 * these global singletons do not leak between tests. details builds the popup and waits for its
 * page, button reads views from the page on screen, and click and started each consume one started
 * intent. The long test depends on that order: each step takes the next intent, so one unexpected
 * start would shift every later check.
 */
package com.velnemex.telestar.ui.popups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.velnemex.telestar.R;
import com.velnemex.telestar.StandIn;
import com.velnemex.telestar.model.Callbacks;
import com.velnemex.telestar.model.TVChannel;
import com.velnemex.telestar.model.TVChannelLineup;
import com.velnemex.telestar.model.TVProgramAiring;
import com.velnemex.telestar.ui.MainActivity;
import com.velnemex.telestar.util.AlertsHelper;
import com.velnemex.telestar.util.SettingsHelper;
import com.velnemex.telestar.util.TimeHelper;
import com.velnemex.telestar.util.TwitterHelper;
import com.velnemex.telestar.util.zapping.ZappingHelper;
import com.velnemex.telestar.util.zapping.ZappingHelperFactory;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubs.boxes.FreeBox;
import twitter4j.Query;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.auth.RequestToken;

/** The program details popup, opened with the intent the screens build, and each of its actions. */
@RunWith(RobolectricTestRunner.class)
public class ProgramDetailsTest {

    /**
     * Kept by details so the Facebook step can pause and resume the popup.
     */
    private ActivityController<ProgramDetailsPopupActivity> controller;
    private Activity popup;

    @Before
    public void freeLineup() throws Exception {
        StandIn.start();
        StandIn.config();
        // The bouquet is set before the lineup is reactivated and reloaded, so channel lookups in
        // the tests use the free lineup.
        SettingsHelper.getInstance().setBouquetID("free");
        TVChannelLineup.fallbackInstance().activate();
        // The active lineup is fetched through StandIn.onWorker rather than called directly on the
        // test thread.
        StandIn.onWorker(() -> TVChannelLineup.activeInstance());
    }

    @After
    public void tearDown() throws Exception {
        // Pending background work is allowed to settle before the singletons are reset.
        StandIn.settle();
        // A zapping helper exists only if a test created one; deactivating it keeps it from
        // staying active in later tests.
        if (ZappingHelper.getInstance() != null)
            ZappingHelper.getInstance().deactivate();
        // Puts back the tnt bouquet and reloads the lineup the same way setup does.
        SettingsHelper.getInstance().setBouquetID("tnt");
        TVChannelLineup.fallbackInstance().activate();
        StandIn.onWorker(() -> TVChannelLineup.activeInstance());
    }

    /**
     * Turns the callback-based airingForChannel into a blocking call: the callback stores the
     * airing in the Answer, and get waits for it. The channel comes from the active lineup, so the
     * setup above must already have run.
     */
    private static TVProgramAiring airingAt(int channelId, long time) throws Exception {
        final StandIn.Answer<TVProgramAiring> answer = new StandIn.Answer<TVProgramAiring>();
        TVChannel channel = TVChannelLineup.activeInstance().channelForId(channelId);
        TVProgramAiring.airingForChannel(channel, time, new Callbacks.AiringCallback() {
            public void run(TVProgramAiring airing) {
                answer.set(airing);
            }
        });
        return answer.get();
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup takes the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The popup on the airing, once /programs/<id> answered. */
    private Activity details(TVProgramAiring airing) throws Exception {
        // The airing goes in under EXTRA_PROGRAM_AIRING, the key the screens use, and the
        // controller is kept for the later pause and resume.
        controller = Robolectric.buildActivity(ProgramDetailsPopupActivity.class, new Intent(RuntimeEnvironment.getApplication(),
            ProgramDetailsPopupActivity.class).putExtra(ProgramDetailsPopupActivity.EXTRA_PROGRAM_AIRING, airing)).setup();
        popup = controller.get();
        final ViewPager pager = (ViewPager) popup.findViewById(R.id.layoutDetail);
        // Ready means the pager has more than one page and the mail button of the page on screen
        // is visible, so the wait is tied to the airing's own page and not to a neighbour.
        StandIn.waitFor(() -> pager.getAdapter().getCount() > 1 && button(R.id.buttonMail).isShown());
        return popup;
    }

    /** A view of the page shown. */
    private View button(int id) {
        ViewPager pager = (ViewPager) popup.findViewById(R.id.layoutDetail);
        // The page on screen is the child whose left edge equals the pager's scroll offset; for
        // example, with pages 1080 wide and scrollX 2160, the child laid out at left 2160 is
        // picked.
        for (int i = 0; i < pager.getChildCount(); i++)
            if (pager.getChildAt(i).getLeft() == pager.getScrollX())
                return pager.getChildAt(i).findViewById(id);
        // Falls back to the first child when no child lines up with the scroll offset.
        return pager.getChildAt(0).findViewById(id);
    }

    private Intent click(int id, Class<?> opened) throws Exception {
        // The click must start an activity, which started takes from the popup's queue; passing
        // null for opened skips the class check for wrapped intents such as the mail one.
        button(id).performClick();
        Intent intent = started(popup);
        if (opened != null)
            assertEquals(opened.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The next activity started, once it is. */
    private static Intent started(final Activity from) throws Exception {
        // peek leaves the intent queued until one exists, then get removes it, so each call
        // consumes exactly one started intent.
        StandIn.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    @Test
    public void detailsOfATomorrowEveningFilmAndItsActions() throws Exception {
        // Times are in seconds: the start of today plus 86400 for one day plus 21 × 3600 gives
        // tomorrow at 21:00.
        long tomorrowNine = TimeHelper.startOfDay(TimeHelper.now()) + 86400 + 21 * 3600;
        TVProgramAiring film = airingAt(13, tomorrowNine);
        details(film);
        // the pager holds the channel's day, on the airing asked for; the page shows /programs/1007
        assertTrue(((ViewPager) popup.findViewById(R.id.layoutDetail)).getCurrentItem() > 0);
        assertEquals("Trois amis partent à la recherche d'un trésor englouti.",
            ((TextView) button(R.id.textViewSummary)).getText().toString());

        // The count is read first, so the +1 check holds whatever alerts earlier steps or tests
        // left behind.
        int alerts = AlertsHelper.getInstance().getAlertsCount();
        button(R.id.buttonAlert).performClick();
        assertEquals(alerts + 1, AlertsHelper.getInstance().getAlertsCount());

        // similar programs: the stand-in's other films, each leading to its details
        StandIn.waitFor(() -> button(R.id.buttonSpideo).isShown());
        // click returns the intent the popup started and open builds that activity from it, so
        // each sub-popup gets exactly the extras the details page sent.
        Activity similar = open(SpideoListPopupActivity.class, click(R.id.buttonSpideo, SpideoListPopupActivity.class));
        ListView list = (ListView) similar.findViewById(R.id.spideoList);
        assertEquals(2, list.getAdapter().getCount());
        // The item click passes a null view, so the list's listener must work from the position
        // alone.
        list.performItemClick(null, 0, 0);
        assertEquals(ProgramDetailsPopupActivity.class.getName(), started(similar).getComponent().getClassName());

        // next airings, after this day, each leading to its details
        Activity reruns = open(RediffusionsPopupActivity.class, click(R.id.buttonNextAirings, RediffusionsPopupActivity.class));
        list = (ListView) reruns.findViewById(R.id.RediffusionList);
        assertTrue(list.getAdapter().getCount() > 0);
        list.performItemClick(null, 0, 0);
        // The rerun's intent carries a new airing of the same program, which must start after the
        // end of the film's day.
        TVProgramAiring again = (TVProgramAiring) started(reruns).getSerializableExtra(ProgramDetailsPopupActivity.EXTRA_PROGRAM_AIRING);
        assertEquals(film.programId, again.programId);
        assertTrue(again.start > TimeHelper.endOfDay(film.start));

        // the cast: a name starts a search in the main screen
        Activity cast = open(ActorsDirectorsPopupActivity.class, click(R.id.buttonCasting, ActorsDirectorsPopupActivity.class));
        list = (ListView) cast.findViewById(R.id.actorsList);
        assertEquals(3, list.getAdapter().getCount());
        // Clicking the second cast row starts MainActivity with EXTRA_SEARCH set to that person's
        // name.
        list.performItemClick(null, 1, 1);
        Intent search = shadowOf(cast).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("Paul Besson", search.getStringExtra(MainActivity.EXTRA_SEARCH));

        // a future airing on the free lineup is recorded through the box operator's popup
        Activity record = open(PVRRecordPopupActivity.class, click(R.id.buttonRecord, PVRRecordPopupActivity.class));
        assertEquals("LES AVENTURIERS DU LAC", ((TextView) record.findViewById(R.id.textViewProgramTitle)).getText().toString());

        // The mail button's intent wraps the ACTION_SEND intent in EXTRA_INTENT, and the inner
        // intent is the one checked.
        Intent mail = click(R.id.buttonMail, null).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("Les Aventuriers du lac"));

        // Facebook: sign in, then the story reaches the account's feed
        button(R.id.buttonFacebook).performClick();
        Intent login = started(popup);
        // The popup is paused while the login activity runs, as it would be behind it on a device;
        // the login returns result code 1 at once, and that code is handed back to the popup
        // before it resumes.
        controller.pause();
        Activity facebook = open(FacebookLoginPopupActivity.class, login);
        assertEquals(1, shadowOf(facebook).getResultCode());
        shadowOf(popup).receiveResult(login, 1, null);
        controller.resume();
        // The post's success is only visible through the toast, whose text must match
        // facebook_post_done.
        StandIn.waitFor(() -> popup.getString(R.string.facebook_post_done).equals(ShadowToast.getTextOfLatestToast()));

        // Twitter, signed in: the message is composed, then posted to the social stand-in
        Twitter twitter = TwitterHelper.getInstance().getTwitter();
        // The OAuth exchange is done by hand: the authorization URL is opened without following
        // redirects, so the verifier can be read from the Location header. The access token
        // obtained with it is stored in settings, so the popup finds a signed-in user.
        RequestToken token = twitter.getOAuthRequestToken();
        HttpURLConnection authorize = (HttpURLConnection) new URL(token.getAuthorizationURL()).openConnection();
        authorize.setInstanceFollowRedirects(false);
        String verifier = Uri.parse(authorize.getHeaderField("Location")).getQueryParameter("oauth_verifier");
        SettingsHelper.getInstance().setTwitterAccessToken(twitter.getOAuthAccessToken(token, verifier));
        Activity tweet = open(TwitterPopupMessage.class, click(R.id.buttonTwitter, TwitterPopupMessage.class));
        String message = ((TextView) tweet.findViewById(R.id.txtMsg)).getText().toString();
        assertTrue(message, message.contains("Les Aventuriers du lac"));
        tweet.findViewById(R.id.btnEnvoyer).performClick();
        // Posting is not done on the test thread, so the search is polled until a tweet's text
        // equals the composed message exactly.
        StandIn.waitFor(() -> {
            for (Status status : TwitterHelper.getInstance().getTwitter().search(new Query("Aventuriers")).getTweets())
                if (status.getText().equals(message))
                    return true;
            return false;
        });

        // the live tweet wall of an airing with no tags of its program: its channel's tags, each on a label
        Intent wall = new Intent(popup, LiveTweetPopupActivity.class).putExtra("extraProgramAiring", airingAt(1, tomorrowNine));
        // The wall uses the literal extra key extraProgramAiring and an airing on channel 1 at the
        // same hour, with no program tags.
        Activity live = open(LiveTweetPopupActivity.class, wall);
        android.widget.ExpandableListView tweets = (android.widget.ExpandableListView) live.findViewById(R.id.twitterList);
        StandIn.waitFor(() -> tweets.getExpandableListAdapter() != null && tweets.getExpandableListAdapter().getGroupCount() > 0);
        assertEquals(" #TF1", ((TextView) live.findViewById(R.id.titleHtags1)).getText().toString());
        // the film's wall: M6 has no tags, its program's tags come in the intent
        Intent filmWall = new Intent(popup, LiveTweetPopupActivity.class).putExtra("extraProgramAiring", film)
            .putStringArrayListExtra("twitterTags", new java.util.ArrayList<String>(Arrays.asList("Aventuriers")));
        android.widget.ExpandableListView filmTweets = (android.widget.ExpandableListView) open(LiveTweetPopupActivity.class, filmWall).findViewById(R.id.twitterList);
        StandIn.waitFor(() -> filmTweets.getExpandableListAdapter() != null && filmTweets.getExpandableListAdapter().getGroupCount() > 0);

        // photos, then the trailer after the video ad
        Activity photos = open(MediaGalerieActivity.class, click(R.id.buttonPhotos, MediaGalerieActivity.class));
        assertEquals(2, ((ViewPager) photos.findViewById(R.id.viewPager)).getAdapter().getCount());
        Activity videos = open(MediaGalerieActivity.class, click(R.id.buttonVideos, MediaGalerieActivity.class));
        // StandIn.run(500) lets queued work go on before play is pressed.
        StandIn.run(500);
        videos.findViewById(R.id.buttonPlay).performClick();
        VideoView video = (VideoView) videos.findViewById(R.id.videoViewMedia);
        // The trailer counts as started once the VideoView has been given a URI.
        StandIn.waitFor(() -> shadowOf(video).getVideoURIString() != null);
        assertEquals(View.VISIBLE, video.getVisibility());
    }

    @Test
    @Config(qualifiers = "sw720dp-w1280dp-h800dp-land")
    public void tabletArrowsPageThroughTheChannelsDay() throws Exception {
        // The same channel and hour as the film test: tomorrow at 21:00 on channel 13.
        details(airingAt(13, TimeHelper.startOfDay(TimeHelper.now()) + 86400 + 21 * 3600));
        ViewPager pager = (ViewPager) popup.findViewById(R.id.layoutDetail);
        int at = pager.getCurrentItem();
        // One step right and then two steps left leaves the pager one page before the airing's.
        // The left arrow is still visible there, which requires that page not to be the first.
        popup.findViewById(R.id.imgNavRight).performClick();
        assertEquals(at + 1, pager.getCurrentItem());
        popup.findViewById(R.id.imgNavLeft).performClick();
        popup.findViewById(R.id.imgNavLeft).performClick();
        assertEquals(at - 1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, popup.findViewById(R.id.imgNavLeft).getVisibility());
    }

    @Test
    public void onAirAiringGoesToTheBoxToWatchAndRecord() throws Exception {
        // FreeBox.received records every command the box stub gets; clearing it first keeps
        // commands from earlier tests out.
        FreeBox.received.clear();
        // Creates and activates the free zapping helper, then waits until it has found at least
        // one device.
        ZappingHelperFactory.createZappingHelper(RuntimeEnvironment.getApplication(), "free").activate();
        StandIn.waitFor(() -> ZappingHelper.getInstance().getDevices().size() > 0);

        // TimeHelper.now() picks the airing that is on air now, the case in which both the watch
        // and record buttons must be shown.
        details(airingAt(13, TimeHelper.now()));
        assertTrue(button(R.id.buttonViewOnTV).isShown() && button(R.id.buttonRecord).isShown());
        button(R.id.buttonViewOnTV).performClick();
        // M6 is 6 on the free lineup: the keypad's 6 reaches the box, then its record key
        StandIn.waitFor(() -> !FreeBox.received.isEmpty());
        assertEquals("2 5e", FreeBox.received.poll());
        button(R.id.buttonRecord).performClick();
        // The record command may come after other commands, so contains is checked instead of the
        // head of the queue.
        StandIn.waitFor(() -> FreeBox.received.contains("3 b2"));
    }
}

package com.velnemex.telestar.ui.screens.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.velnemex.telestar.R;
import com.velnemex.telestar.StandIn;
import com.velnemex.telestar.StandInTest;
import com.velnemex.telestar.TelestarApplication;
import com.velnemex.telestar.model.TVNews;
import com.velnemex.telestar.ui.MainActivity;
import com.velnemex.telestar.ui.popups.FacebookLoginPopupActivity;
import com.velnemex.telestar.ui.popups.MediaGalerieActivity;
import com.velnemex.telestar.ui.popups.TwitterPopupMessage;
import com.velnemex.telestar.util.SettingsHelper;
import com.velnemex.telestar.util.TimeHelper;
import com.velnemex.telestar.util.TwitterHelper;
import com.velnemex.telestar.util.TwitterLoginActivity;
import com.facebook.Session;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubs.TVGuideServer;
import twitter4j.Query;
import twitter4j.Status;

/** The News screen, its details popup and the tablet tweets pane, from a link into MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class NewsScreenTest extends StandInTest {

    @Test
    public void newsListFromTheFeed() throws Exception {
        MainActivity main = open("news");
        ListView list = rows(main, 3);
        // A null convertView makes the adapter inflate a fresh row, so rows can be inspected
        // whether or not they are on screen.
        View recent = list.getAdapter().getView(0, null, list);
        View older = list.getAdapter().getView(1, null, list);
        assertEquals("Le Grand Défi bat son record d'audience", text(recent, R.id.titleNews));
        assertEquals("Anne Petit", text(older, R.id.auteurNews));
        // the feed's "yyyy-MM-dd HH:mm:ss" is shown as the hour today, as the day before today
        long twoHoursAgo = TimeHelper.now() - 2 * 3600;
        // Just after midnight two hours ago falls on the previous day. At 01:00, for example, it
        // is 23:00 yesterday, so the recent item shows the day pattern instead of the hour.
        boolean today = TimeHelper.startOfDay(twoHoursAgo) == TimeHelper.startOfDay(TimeHelper.now());
        assertTrue(text(recent, R.id.dateNews).matches(today ? "\\d\\dh\\d\\d" : "\\d\\d/\\d\\d/\\d{4}"));
        // TimeHelper.now() is in seconds, hence the multiplication by 1000 for Date. An item 30
        // hours old (108000 seconds) is always on an earlier day, so it always shows the
        // dd/MM/yyyy form.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date((TimeHelper.now() - 30 * 3600) * 1000L)), text(older, R.id.dateNews));

        list.performItemClick(older, 1, 1);
        // The popup receives the tapped news item serialized under EXTRA_POPUP_NEWS.
        TVNews opened = (TVNews) started(NewsDetailsPopupActivity.class.getName()).getSerializableExtra(NewsDetailsPopupActivity.EXTRA_POPUP_NEWS);
        assertEquals("9002", opened.getId());
    }

    @Test
    public void offlineCopyWhenTheFeedFailsThenPullToRefresh() throws Exception {
        // Seeds the copy saved under news.txt. Its published value does not match the feed's
        // pattern, which the date assertion below relies on.
        TVNews.saveNews(TelestarApplication.getAppContext(), "{\"news\":[{\"id\":\"1\",\"headline\":\"Copie hors ligne\",\"published\":\"hier\"}]}", "news.txt");
        // The flag is static across tests, so the finally block turns the feed back on even when
        // an assertion fails.
        TVGuideServer.newsFeedDown = true;
        try {
            MainActivity main = open("news");
            // The failing feed first shows internal_error_message. The following run lets the
            // offline copy bind to the list.
            StandIn.waitFor(() -> main.getString(R.string.internal_error_message).equals(ShadowToast.getTextOfLatestToast()));
            StandIn.run(500);
            ListView list = rows(main, 1);
            assertEquals("Copie hors ligne", text(list.getAdapter().getView(0, null, list), R.id.titleNews));
            // a date out of the feed's pattern is left out
            assertEquals("", text(list.getAdapter().getView(0, null, list), R.id.dateNews));

            TVGuideServer.newsFeedDown = false;
            View refresher = screen(main).getView().findViewById(R.id.refresher);
            long t = SystemClock.uptimeMillis();
            // A drag from y 10 to y 2000 within 100 ms acts as the pull gesture. With the feed
            // back up, the list must grow to the feed's three rows.
            refresher.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
            refresher.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 2000, 0));
            rows(main, 3);
        } finally {
            TVGuideServer.newsFeedDown = false;
        }
    }

    @Test
    public void detailsSlideshowWebPageSharingAndBanner() throws Exception {
        // Clears both the Twitter token and the Facebook session so each share button has to go
        // through its sign-in activity first.
        SettingsHelper.getInstance().setTwitterAccessToken(null);
        if (Session.getActiveSession() != null)
            Session.getActiveSession().closeAndClearTokenInformation();
        open("news/9002");
        Intent intent = started(NewsDetailsPopupActivity.class.getName());
        // Robolectric does not launch started activities itself, so the popup is built from the
        // recorded intent.
        ActivityController<NewsDetailsPopupActivity> controller = Robolectric.buildActivity(NewsDetailsPopupActivity.class, intent).setup();
        NewsDetailsPopupActivity details = controller.get();
        assertEquals("Les Enquêtes de Lyon : une saison 3 en tournage", text(details.getWindow().getDecorView(), R.id.titleNewsPage));
        WebView body = (WebView) details.findViewById(R.id.news_sommury);
        // The article body reaches the WebView through loadDataWithBaseURL, and the shadow keeps
        // the last call.
        assertEquals("<p>Le tournage a commencé cette semaine.</p>", shadowOf(body).getLastLoadDataWithBaseURL().data);
        assertEquals(2, ((ViewPager) details.findViewById(R.id.viewPagerDiapo)).getAdapter().getCount());
        // The banner is filled asynchronously, so its children are polled.
        StandIn.waitFor(() -> ((android.view.ViewGroup) details.findViewById(R.id.banner)).getChildCount() > 0);

        details.findViewById(R.id.buttonPhotos).performClick();
        List<?> photos = (List<?>) started(MediaGalerieActivity.class.getName()).getSerializableExtra("extraMediaList");
        assertEquals(2, photos.size());

        details.findViewById(R.id.buttonNet).performClick();
        assertEquals(Uri.parse("http://www.magazine.example/news/9002"), started(Intent.ACTION_VIEW).getData());

        details.findViewById(R.id.buttonMail).performClick();
        // The mail intent is wrapped in a chooser; the inner intent sits in EXTRA_INTENT and
        // carries an attachment stream.
        Intent mail = started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("Les Enquêtes de Lyon : une saison 3 en tournage"));
        assertTrue(mail.hasExtra(Intent.EXTRA_STREAM));

        // tweeting signs in through TwitterLoginActivity first, then prefills the message
        details.findViewById(R.id.buttonTwitter).performClick();
        Intent loginIntent = started(TwitterLoginActivity.class.getName());
        TwitterLoginActivity login = Robolectric.buildActivity(TwitterLoginActivity.class, loginIntent).setup().get();
        WebView web = (WebView) login.findViewById(R.id.webView);
        StandIn.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        // The authorization page's redirect target is handed to onPageFinished as if the browser
        // had reached it. The login activity's result is then delivered back to the details popup
        // by hand.
        shadowOf(web).getWebViewClient().onPageFinished(web, approve(shadowOf(web).getLastLoadedUrl()));
        shadowOf(details).receiveResult(loginIntent, Activity.RESULT_OK, shadowOf(login).getResultIntent());
        TwitterPopupMessage message = Robolectric.buildActivity(TwitterPopupMessage.class, started(TwitterPopupMessage.class.getName())).setup().get();
        assertEquals("Les Enquêtes de Lyon : une saison 3 en tournage, à lire sur Télé Star : http://www.magazine.example/news/9002",
                ((EditText) message.findViewById(R.id.txtMsg)).getText().toString());
        message.findViewById(R.id.btnEnvoyer).performClick();
        // The sent message must be findable by search with exactly the text the popup showed.
        assertEquals(((EditText) message.findViewById(R.id.txtMsg)).getText().toString(), posted("une saison 3 en tournage, à lire"));

        // Facebook sign-in comes first; the popup is paused behind it and resumed after its result
        details.findViewById(R.id.buttonFacebook).performClick();
        Intent facebookIntent = started(FacebookLoginPopupActivity.class.getName());
        // Pausing mirrors the popup going behind the login activity. Its result is delivered
        // before resume, and the success toast is expected only after that.
        controller.pause();
        Activity facebook = Robolectric.buildActivity(FacebookLoginPopupActivity.class, facebookIntent).setup().get();
        // The Facebook login popup finishes on its own, and its result code is passed on with no
        // data.
        StandIn.waitFor(() -> facebook.isFinishing());
        shadowOf(details).receiveResult(facebookIntent, shadowOf(facebook).getResultCode(), null);
        controller.resume();
        StandIn.waitFor(() -> details.getString(R.string.facebook_post_done).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tabletTweetsPaneSignInTimelineAndActions() throws Exception {
        // With no token stored, the pane shows its sign-in button instead of the timeline.
        SettingsHelper.getInstance().setTwitterAccessToken(null);
        MainActivity main = open("news");
        rows(main, 3);
        View pane = screen(main).getView();
        View signIn = pane.findViewById(R.id.buttonDisplayTweet);
        assertEquals(View.VISIBLE, signIn.getVisibility());
        signIn.performClick();
        WebView web = (WebView) pane.findViewById(R.id.webView);
        StandIn.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        // Here the callback address is fed to onPageStarted rather than onPageFinished; the pane's
        // sign-in reacts once that page begins loading.
        shadowOf(web).getWebViewClient().onPageStarted(web, approve(shadowOf(web).getLastLoadedUrl()), null);

        ExpandableListView tweets = (ExpandableListView) pane.findViewById(R.id.twitterList);
        StandIn.waitFor(() -> tweets.getExpandableListAdapter() != null);
        TweetsListArrayAdapter adapter = (TweetsListArrayAdapter) tweets.getExpandableListAdapter();
        assertEquals(2, adapter.getGroupCount());
        // Each tweet is a group, and its single child holds the action buttons.
        View first = adapter.getGroupView(0, false, null, tweets);
        assertEquals("Télé Star@telestar_vip", text(first, R.id.tweetTitle));
        assertEquals("Ce soir #TF1 : Le Grand Défi, ne manquez pas la finale !", text(first, R.id.tweetText));

        View actions = adapter.getChildView(0, 0, true, null, tweets);
        // each request runs off the UI thread: the tap returns before its toast
        actions.findViewById(R.id.btRetweet).performClick();
        // Checking right after the tap, before polling, shows that the toast is not posted on the
        // UI thread during the click.
        assertNotEquals(main.getString(R.string.tweet_retweet_success), ShadowToast.getTextOfLatestToast());
        StandIn.waitFor(() -> main.getString(R.string.tweet_retweet_success).equals(ShadowToast.getTextOfLatestToast()));
        actions.findViewById(R.id.btFavori).performClick();
        assertNotEquals(main.getString(R.string.tweet_addfavorites_success), ShadowToast.getTextOfLatestToast());
        StandIn.waitFor(() -> main.getString(R.string.tweet_addfavorites_success).equals(ShadowToast.getTextOfLatestToast()));
        actions.findViewById(R.id.btRepondre).performClick();
        TwitterPopupMessage reply = Robolectric.buildActivity(TwitterPopupMessage.class, started(TwitterPopupMessage.class.getName())).setup().get();
        ((EditText) reply.findViewById(R.id.txtMsg)).setText("Bravo pour la finale");
        StandIn.waitFor(() -> "@telestar_vip".equals(text(reply.getWindow().getDecorView(), R.id.screenName)));
        reply.findViewById(R.id.btnEnvoyer).performClick();
        assertNotEquals(main.getString(R.string.tweet_reponse_success), ShadowToast.getTextOfLatestToast());
        StandIn.waitFor(() -> main.getString(R.string.tweet_reponse_success).equals(ShadowToast.getTextOfLatestToast()));
        // The reply is sent prefixed with the tweet author's screen name and " : ".
        assertEquals("@telestar_vip : Bravo pour la finale", posted("Bravo pour la finale"));
    }

    /** MainActivity opened by a link telestar://open/<path>, once its News screen is in place. */
    static MainActivity open(String path) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("telestar://open/" + path))).setup().get();
        // The fragment type alone is not enough, because its view stays null until onCreateView
        // has run.
        StandIn.waitFor(() -> screen(main) instanceof NewsScreenFragment && screen(main).getView() != null);
        return main;
    }

    static Fragment screen(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.frameContent);
    }

    static ListView rows(MainActivity main, int count) throws Exception {
        ListView list = (ListView) screen(main).getView().findViewById(R.id.actuList);
        // Waits for an exact count. A list that is still loading, or one with extra rows, keeps
        // the condition false.
        StandIn.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        return list;
    }

    static String text(View root, int id) {
        // Throws if root has no view with that id or the view is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The next activity the app starts with that class name or action (ads aside). */
    static Intent started(String what) throws Exception {
        // A one-element array lets the lambda store its match.
        Intent[] found = new Intent[1];
        StandIn.waitFor(() -> {
            // Each recorded intent is consumed as it is checked, so intents that match neither the
            // action nor the class name, such as ads, are dropped for good. The loop stops at the
            // first match or when the queue is empty.
            for (Intent i; found[0] == null && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
                if (what.equals(i.getAction()) || (i.getComponent() != null && what.equals(i.getComponent().getClassName())))
                    found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    /** The stand-in's authorization page approves; where it sends the browser. */
    static String approve(String authorizationUrl) throws Exception {
        HttpURLConnection page = (HttpURLConnection) new URL(authorizationUrl).openConnection();
        // Redirects are not followed, so the Location header of the redirect response can be read.
        // It is null if the page does not redirect.
        page.setInstanceFollowRedirects(false);
        return page.getHeaderField("Location");
    }

    /** The text of the status the social stand-in holds with those words. */
    static String posted(String words) throws Exception {
        // A raw generic array holder lets the lambda keep the last search result.
        List<Status>[] found = new List[1];
        // Polls the search until at least one status matches the words, then returns the first
        // one's text.
        StandIn.waitFor(() -> !(found[0] = TwitterHelper.getInstance().getTwitter().search(new Query(words)).getTweets()).isEmpty());
        return found[0].get(0).getText();
    }
}

/*
 * Walks through the Twitter login. With no stored access token, getTwitterAccount starts the login
 * activity for a result, and that activity's WebView loads an authorization URL. The test fetches
 * that page without following redirects and hands its Location target to the WebViewClient as a
 * finished page. It then feeds the activity's result back through onActivityResult. Only after
 * that do the account callback and isConnectedToTwitter report a connected VIP account. The
 * timeline and hashtag search callbacks are then checked against the statuses served.
 */
package com.velnemex.telestar.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.velnemex.telestar.R;
import com.velnemex.telestar.StandIn;
import com.velnemex.telestar.model.Callbacks;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import twitter4j.Status;

/** Logging in through TwitterLoginActivity, then the VIP timeline and a hashtag search. */
@RunWith(RobolectricTestRunner.class)
public class TwitterHelperTest {

    @Test
    public void loginThenTimelineAndLiveTags() throws Exception {
        StandIn.start();
        StandIn.config();
        // With no access token, the account request is expected to open the login screen, which
        // the next started activity read below depends on.
        SettingsHelper.getInstance().setTwitterAccessToken(null);

        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        TwitterHelper helper = TwitterHelper.getInstance();
        // The login intent is read from this activity's started activities, so setCurrentActivity
        // must come before getTwitterAccount.
        helper.setCurrentActivity(screen);
        final StandIn.Answer<Boolean> account = new StandIn.Answer<Boolean>();
        helper.getTwitterAccount(new Callbacks.TwitterAccountCallback() {
            public void run(boolean isVIP) {
                account.set(isVIP);
            }
        });
        Intent login = shadowOf(screen).getNextStartedActivityForResult().intent;
        Activity loginScreen = Robolectric.buildActivity(TwitterLoginActivity.class, login).setup().get();
        WebView webView = (WebView) loginScreen.findViewById(R.id.webView);
        ShadowWebView web = shadowOf(webView);
        // Polls up to 2000 times with 10 ms pauses, about 20 seconds, idling between tries until
        // the WebView has loaded a URL.
        for (int i = 0; i < 2000 && web.getLastLoadedUrl() == null; i++) {
            StandIn.idle();
            Thread.sleep(10);
        }
        // the authorization page approves and sends the browser to the callback
        HttpURLConnection page = (HttpURLConnection) new URL(web.getLastLoadedUrl()).openConnection();
        // Redirects are not followed, so the Location header can be read and passed to
        // onPageFinished as if the WebView had reached that URL itself.
        page.setInstanceFollowRedirects(false);
        String callback = page.getHeaderField("Location");
        web.getWebViewClient().onPageFinished(webView, callback);
        assertEquals(Activity.RESULT_OK, shadowOf(loginScreen).getResultCode());

        // The login result goes back under REQUEST_TWITTER_LOGIN, which completes the callback
        // registered by getTwitterAccount.
        helper.onActivityResult(TwitterHelper.REQUEST_TWITTER_LOGIN, Activity.RESULT_OK, shadowOf(loginScreen).getResultIntent());
        assertTrue(account.get());
        assertTrue(helper.isConnectedToTwitter());

        final StandIn.Answer<List<Status>> timeline = new StandIn.Answer<List<Status>>();
        helper.getTweetsJson(new Callbacks.TwitterStatusCallback() {
            public void run(List<Status> statuses) {
                timeline.set(statuses);
            }
        });
        assertEquals(2, timeline.get().size());
        assertEquals(880001, timeline.get().get(0).getId());

        final StandIn.Answer<HashMap<String, List<Long>>> wall = new StandIn.Answer<HashMap<String, List<Long>>>();
        helper.getLiveTweetsJson(new Callbacks.LiveTwitterStatusCallback() {
            public void run(List<Status> statuses, HashMap<String, List<Long>> tags) {
                wall.set(tags);
            }
        }, Arrays.asList("#TF1", "#Aventuriers"));
        // Each requested hashtag maps to the IDs of its matching statuses: 880001 for #TF1 and
        // 880002 for #Aventuriers.
        assertEquals(Arrays.asList(880001L), wall.get().get("#TF1"));
        assertEquals(Arrays.asList(880002L), wall.get().get("#Aventuriers"));
    }
}

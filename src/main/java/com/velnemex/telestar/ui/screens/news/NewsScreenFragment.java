/*
 * Shows a news list and a tweet list: on phones as two sections switched by buttons that share one
 * progress view, on tablets side by side with a Twitter sign-in flow in an embedded WebView.
 * onCreateView shows cached news at once, then refreshNews fetches fresh news and displayNews
 * rebuilds the list adapter. A news ID held by MainActivity acts as a deep link: deeplinkPopUp
 * searches newsList for it and opens the details popup, and the deeplink_news_found flag lets the
 * search run once more on the network result before the ID is cleared. Tweets arrive through
 * TwitterHelper callbacks and displayTweet shows them; displayNews and displayTweet both post
 * their work to the UI thread.
 */
package com.velnemex.telestar.ui.screens.news;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.velnemex.telestar.R;
import com.velnemex.telestar.TelestarApplication;
import com.velnemex.telestar.model.Callbacks;
import com.velnemex.telestar.model.TVNews;
import com.velnemex.telestar.ui.MainActivity;
import com.velnemex.telestar.ui.core.FontManager;
import com.velnemex.telestar.ui.core.ScreenFragment;
import com.velnemex.telestar.util.SettingsHelper;
import com.velnemex.telestar.util.TwitterHelper;
import com.ubikod.capptain.android.sdk.CapptainAgent;

import java.util.List;

import twitter4j.Status;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class NewsScreenFragment extends ScreenFragment implements AdapterView.OnItemClickListener {
    private static final String TAG = "NewsScreenTwitter";

    private SwipeRefreshLayout refreshView;
    private Button buttonDisplayTweet;

    /**
     * Phone-only progress view, shared by the news and tweet sections.
     */
    private View mLoadingView;
    /**
     * Tablet-only progress views, one per list, since both lists are on screen together.
     */
    private View mLoadingViewNews;
    private View mLoadingViewTweets;

    /**
     * Tablet-only WebView that hosts the Twitter authorization page.
     */
    private WebView webView;

    /**
     * Tablet-only container of the tweet panel, whose background changes once Twitter is
     * connected.
     */
    private FrameLayout fl;
    private ListView listNews;
    private ExpandableListView tweetList;
    /**
     * Current news data; replaced wholesale by refreshNews and read by the adapter, the deep-link
     * search and item clicks.
     */
    private List<TVNews> newsList;

    private View v;

    private enum Section {News, Tweets}

    /**
     * Selected phone section; tablets never change it.
     */
    private Section mCurrentSection = Section.News;

    /**
     * False until a deep-link search has either matched or been given its final try; refreshNews
     * uses it to retry the search once on fresh data.
     */
    private boolean deeplink_news_found;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        v = inflater.inflate(R.layout.fragment_screen_news, container, false);

        listNews = (ListView) v.findViewById(R.id.actuList);

        refreshView = (SwipeRefreshLayout) v.findViewById(R.id.refresher);
        refreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                refreshNews();
            }
        });
        refreshView.setColorScheme(R.color.red_telestar, R.color.gray_light, R.color.red_telestar, R.color.gray_light);

        tweetList = (ExpandableListView) v.findViewById(R.id.twitterList);
        // Only one tweet group stays expanded: expanding a group collapses every other group of
        // the current adapter.
        tweetList.setGroupIndicator(null);
        tweetList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                TweetsListArrayAdapter adapter = (TweetsListArrayAdapter) tweetList.getExpandableListAdapter();
                for (int i = 0; i < adapter.getGroupCount(); i++) {
                    if (i != groupPosition) {
                        tweetList.collapseGroup(i);
                    }
                }
            }
        });

        // Cached news are loaded first so the list and the deep-link search have data before the
        // network answer.
        newsList = TVNews.getSavedNews();
        deeplink_news_found = false;

        // Tablets show both panels and load tweets right away; phones start on the news section
        // with the list hidden behind the progress view until displayNews runs.
        if (mIsTablet) {
            fl = (FrameLayout) v.findViewById(R.id.layoutTwitterList);
            webView = (WebView) v.findViewById(R.id.webView);
            mLoadingViewNews = v.findViewById(R.id.progressBarActuList);
            mLoadingViewTweets = v.findViewById(R.id.progressBarTwitterList);
            mLoadingViewNews.setVisibility(View.VISIBLE);
            mLoadingViewTweets.setVisibility(View.VISIBLE);

            buttonDisplayTweet = (Button) v.findViewById(R.id.buttonDisplayTweet);

            shareWithTwitter();
        } else {

            mLoadingView = v.findViewById(R.id.progressBar);
            mLoadingView.setVisibility(View.VISIBLE);
            listNews.setVisibility(View.INVISIBLE);

            Button button = (Button) v.findViewById(R.id.buttonNews);
            FontManager.getInstance().setFont((ViewGroup) v, R.id.buttonNews, 3);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CapptainAgent.getInstance(getActivity()).sendEvent(getResources().getString(R.string.event_news_actu), null);
                    // The section is set before displayNews and setSection, which both read it.
                    mCurrentSection = Section.News;
                    displayNews();
                    setSection();
                }
            });

            Button button1 = (Button) v.findViewById(R.id.buttonTweets);
            FontManager.getInstance().setFont((ViewGroup) v, R.id.buttonTweets, 3);
            button1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CapptainAgent.getInstance(getActivity()).sendEvent(getResources().getString(R.string.event_news_tweets), null);
                    // Setting the section before the fetch matters: the tweet callback drops its
                    // result unless the section is still Tweets.
                    mCurrentSection = Section.Tweets;
                    setSection();
                    shareWithTwitter();
                }
            });
        }

        // An empty or missing cache leaves the progress view showing until refreshNews calls
        // displayNews.
        if (newsList != null && newsList.size() != 0) {
            displayNews();
        }

        FontManager.getInstance().setFont((ViewGroup) v, R.id.textViewScreenTitle, 3);
        FontManager.getInstance().setFont((ViewGroup) v, R.id.buttonDisplayTweet, 3);
        FontManager.getInstance().setFont((ViewGroup) v, R.id.imageButtonNews, 3);
        FontManager.getInstance().setFont((ViewGroup) v, R.id.imageButtonTweets, 3);

        listNews.setOnItemClickListener(this);

        // The order matters: the deep-link search runs on the cached list, then refreshNews may
        // search again on the fetched list.
        deeplinkPopUp();

        refreshNews();

        return v;
    }

    public void deeplinkPopUp() {

        // With no deep-link ID there is nothing to search, so the flag is set to stop refreshNews
        // from searching again.
        if (getActivity() == null || ((MainActivity) getActivity()).getmNewsID() == null) {
            deeplink_news_found = true;
            return;
        }

        TVNews finalNews = null;

        if (newsList != null)
        for (TVNews mNew : newsList) {
            if (mNew == null)
                continue;
            if ((((MainActivity) getActivity()).getmNewsID()).equalsIgnoreCase(mNew.getId())) {

                finalNews = mNew;
                deeplink_news_found = true;
                break;
            }
        }

        // Trace: if the cached list lacks the ID, the flag stays false and the ID is kept;
        // refreshNews then sets the flag and calls this again, so this branch clears the ID
        // whether or not the fresh list matched.
        if (deeplink_news_found) {
            if (finalNews != null) {

                final TVNews finalNews2 = finalNews;
                // The popup starts after a 500 ms delay on the list's message queue instead of
                // immediately.
                listNews.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(getActivity(), NewsDetailsPopupActivity.class);
                        intent.putExtra("news", finalNews2);
                        startActivity(intent);
                    }
                }, 500);
            }
            ((MainActivity) getActivity()).setmNewsID(null);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((MainActivity) getActivity()).setmNewsID(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        CapptainAgent.getInstance(getActivity()).startActivity(getActivity(), getResources().getString(R.string.activity_actu), null);
        // Runs the search again on resume, so an ID set on MainActivity after creation is picked
        // up as well.
        deeplinkPopUp();
    }

    public void displayNews() {

        if (getActivity() != null) {
            // Posted to the UI thread because it is also called from the news fetch callback.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int width;
                    WindowManager wm = (WindowManager) TelestarApplication
                            .getAppContext().getSystemService(Context.WINDOW_SERVICE);
                    if (mIsTablet) {
                        mLoadingViewNews.setVisibility(View.INVISIBLE);
                        // Tablets give the news list two fifths of the display width, e.g. 1280 /
                        // 5 * 2 = 512, so rows are 512 * 9 / 16 = 288 pixels high.
                        width = wm.getDefaultDisplay().getWidth() / 5 * 2;
                    } else {
                        tweetList.setVisibility(View.GONE);
                        listNews.setVisibility(View.VISIBLE);
                        mLoadingView.setVisibility(View.INVISIBLE);
                        width = wm.getDefaultDisplay().getWidth();
                    }

                    // A new adapter is built on each call over the current newsList, so a
                    // reassigned list shows up.
                    NewsListArrayAdapter adapter = new NewsListArrayAdapter(getActivity(), newsList, width);
                    listNews.setAdapter(adapter);
                }
            });
        }
    }


    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        Intent intent = new Intent(getActivity(), NewsDetailsPopupActivity.class);
        // arg2 is the clicked position, used directly as an index into newsList.
        intent.putExtra("news", newsList.get(arg2));
        startActivity(intent);
    }

    /**
     * Restyles the two phone section buttons from mCurrentSection, with a white background and
     * font style 2 on the selected one; it reads getView, so it needs the view to exist.
     */
    public void setSection() {
        Button button1 = (Button) getView().findViewById(R.id.buttonNews);
        Button button2 = (Button) getView().findViewById(R.id.buttonTweets);

        int id_section_button = mCurrentSection == Section.News ? R.id.buttonNews : R.id.buttonTweets;
        switch (mCurrentSection) {
            case News:

                button1.setTextColor(Color.parseColor("#555555"));
                button1.setBackgroundColor(getResources().getColor(
                        android.R.color.white));
                button2.setTextColor(Color.GRAY);
                button2.setBackgroundColor(getResources().getColor(
                        android.R.color.transparent));
                FontManager.getInstance().setFont((ViewGroup) getView(),
                        id_section_button, 2);
                FontManager.getInstance().setFont(button2, 3);
                break;

            case Tweets:
                button1.setTextColor(Color.GRAY);
                button1.setBackgroundColor(getResources().getColor(
                        android.R.color.transparent));

                button2.setTextColor(Color.parseColor("#555555"));
                button2.setBackgroundColor(getResources().getColor(
                        android.R.color.white));
                FontManager.getInstance().setFont((ViewGroup) getView(),
                        id_section_button, 2);
                FontManager.getInstance().setFont(button1, 3);
                break;
        }
    }

    private void refreshNews() {
        TVNews.news(new Callbacks.NewsCallback() {
            @Override
            public void run(List<TVNews> news) {
                // A null result falls back to the cached news, so the list is never set from a
                // failed fetch.
                if (news != null) {
                    newsList = news;
                } else {
                    newsList = TVNews.getSavedNews();
                }

                // The flag is set before the call so that deeplinkPopUp takes its clearing branch
                // and this retry happens only once.
                if (!deeplink_news_found) {


                    deeplink_news_found = true;
                    deeplinkPopUp();

                }

                refreshView.setRefreshing(false);
                // On phones the news list is redrawn only while the news section is selected, so a
                // tweet list on screen is not replaced.
                if (mIsTablet || mCurrentSection == Section.News) {
                    displayNews();
                }
            }
        });
    }

    public void displayTweet(final List<Status> param) {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Hides whichever progress view belongs to the layout; phones also swap the news
                // list out for the tweet list.
                if (mIsTablet) {
                    mLoadingViewTweets.setVisibility(View.GONE);
                } else {
                    listNews.setVisibility(View.GONE);
                    mLoadingView.setVisibility(View.GONE);
                    tweetList.setVisibility(View.VISIBLE);
                }

                TweetsListArrayAdapter adapter = new TweetsListArrayAdapter(getActivity(), param, "news");
                tweetList.setAdapter(adapter);
            }
        });
    }

    private void shareWithTwitter() {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mIsTablet) {

                    // On tablets the tweets are fetched only when connected; otherwise a button is
                    // shown that starts the sign-in flow in the WebView.
                    if (TwitterHelper.getInstance().isConnectedToTwitter()) {

                        fl.setBackgroundResource(R.drawable.background_gris_tweets);
                        buttonDisplayTweet.setVisibility(View.GONE);
                        webView.setVisibility(View.GONE);
                        tweetList.setVisibility(View.VISIBLE);
                        mLoadingViewTweets.setVisibility(View.VISIBLE);
                        // Twitter is connected,
                        // get tweets from twitter
                        TwitterHelper.getInstance().getTweetsJson(new Callbacks.TwitterStatusCallback() {
                            public void run(List<Status> listTweet) {
                                // A null or empty result leaves the tweet progress view showing;
                                // the activity check skips results arriving after the fragment is
                                // detached.
                                if ((listTweet != null) && (listTweet.size() > 0) && getActivity() != null) {

                                    displayTweet(listTweet);
                                }
                            }
                        });


                    } else {
                        webView.setVisibility(View.GONE);
                        mLoadingViewTweets.setVisibility(View.GONE);
                        buttonDisplayTweet.setVisibility(View.VISIBLE);


                        buttonDisplayTweet.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                CapptainAgent.getInstance(getActivity()).sendEvent(getResources().getString(R.string.event_news_settweets), null);

                                buttonDisplayTweet.setVisibility(View.GONE);
                                webView.setVisibility(View.VISIBLE);
                                tweetList.setVisibility(View.GONE);
                                mLoadingViewTweets.setVisibility(View.VISIBLE);
                                // Call the popup web view


                                twitterLoginPopup();
                            }
                        });
                    }
                } else {
                    // Phones always fetch, and the callback keeps the result only if the user is
                    // still on the tweet section.
                    listNews.setVisibility(View.GONE);
                    mLoadingView.setVisibility(View.VISIBLE);


                    // get tweets from twitter
                    TwitterHelper.getInstance().getTweetsJson(new Callbacks.TwitterStatusCallback() {
                        public void run(List<Status> listTweet) {
                            if ((listTweet != null) && (listTweet.size() > 0) && (mCurrentSection == Section.Tweets) && getActivity() != null) {

                                displayTweet(listTweet);
                            }
                        }
                    });
                }
            }
        });
    }

    private void twitterLoginPopup() {

        // The request token is fetched on a background thread because twitter4j's
        // getOAuthRequestToken makes a network call; the WebView setup is then posted back onto
        // the view's thread.
        Thread t = new Thread() {
            public void run() {
                WebView webView = (WebView) getActivity().findViewById(R.id.webView);

                try {

                    final RequestToken requestToken;
                    requestToken = TwitterHelper.getInstance().getTwitter()
                            .getOAuthRequestToken("http://www.tvguide-app.example/twitterCallback");
                    String authUrl = "";

                    authUrl = requestToken.getAuthorizationURL();

                    Log.d(TAG, "Open the following URL and grant access to your account:");
                    Log.d(TAG, authUrl);
                    final String fullAuthUrl = authUrl;
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            webView.setWebViewClient(new WebViewClient() {

                                @Override
                                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                                    mLoadingViewTweets.setVisibility(View.VISIBLE);


                                    // Every page start is checked; only a URL with the callback
                                    // prefix carries the verifier that ends the flow, other pages
                                    // just load.
                                    if (url.startsWith("http://www.tvguide-app.example/twitterCallback")) {
                                        // The URL and request token are put into an Intent and
                                        // read back from it, giving the Uri for query parsing and
                                        // the token for the exchange.
                                        Intent data = new Intent();
                                        data.setData(Uri.parse(url));
                                        data.putExtra("requestToken", requestToken);
                                        Uri uri = data.getData();
                                        final RequestToken requestToken1 = (RequestToken) data
                                                .getSerializableExtra("requestToken");

                                        final String authVerifier = uri.getQueryParameter("oauth_verifier");
                                        Log.d(TAG, "Twitter callback received");
                                        // The callback url carries the oauth_token and
                                        // oauth_verifier parameters, the verifier is
                                        // exchanged for an access token
                                        Thread t = new Thread() {
                                            // The verifier exchange also needs the network, so it
                                            // runs on its own thread and stores the resulting
                                            // access token in the settings.
                                            public void run() {
                                                // get the access token from the api using the request
                                                // token and the verifier
                                                try {
                                                    AccessToken accessToken = TwitterHelper.getInstance().getTwitter()
                                                            .getOAuthAccessToken(requestToken1, authVerifier);
                                                    SettingsHelper.getInstance().setTwitterAccessToken(accessToken);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }

                                                // Called even when the exchange fails, so the tweet
                                                // panel is rebuilt from whatever connection state
                                                // TwitterHelper reports afterwards.
                                                shareWithTwitter();
                                            }

                                        };
                                        t.start();

                                    }


                                    // Runs right after the page-start check, so the progress view
                                    // shown at the top of this method is hidden again for every
                                    // page.
                                    mLoadingViewTweets.setVisibility(View.INVISIBLE);

                                }
                            });
                            webView.loadUrl(fullAuthUrl);

                        }
                    });

                } catch (Exception e1) {
                    e1.printStackTrace();
                    // If the request token cannot be obtained, the panel is rebuilt while the
                    // fragment is still attached, which brings back the sign-in button when
                    // Twitter is not connected.
                    if (getActivity() != null) {
                        shareWithTwitter();
                    }
                }
            }

        };
        t.start();

    }


}

/*
 * Singleton that builds twitter4j clients from a factory holding the consumer keys, adding the
 * token kept by SettingsHelper when one exists. Login runs from getTwitterAccount to
 * TwitterLoginActivity, started from the activity given to setCurrentActivity, and then to
 * onActivityResult. There the request token and verifier are exchanged for an access token, which
 * is stored before the pending callback runs. Each network call starts its own thread and posts
 * its callback to the main looper; postMessage has no callback.
 */
package com.velnemex.telestar.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.velnemex.telestar.model.Callbacks;
import com.velnemex.telestar.model.TVAppConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import twitter4j.Query;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * The app's access to the social network: login through TwitterLoginActivity, the VIP timeline,
 * live hashtag searches and posting. Network calls run on worker threads; callbacks come back on
 * the main thread.
 */
public class TwitterHelper {

	private static final String TAG = "TwitterHelper";
	private static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	private static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
	/**
	 * Request code of the login activity; onActivityResult ignores any other code.
	 */
	public static final int REQUEST_TWITTER_LOGIN = 0x7417;

	private static TwitterHelper sInstance;

	private final TwitterFactory mFactory;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Must be set for a login to start. With no activity and no stored token, getTwitterAccount
	 * does nothing and its callback never runs.
	 */
	private Activity mCurrentActivity;
	/**
	 * Only one login waits at a time, so a second getTwitterAccount before the result replaces the
	 * first callback.
	 */
	private Callbacks.TwitterAccountCallback mPendingAccountCallback;

	private TwitterHelper() {
		// The REST and OAuth addresses come from twitter4j's own properties.
		mFactory = new TwitterFactory(new ConfigurationBuilder()
				.setOAuthConsumerKey(CONSUMER_KEY)
				.setOAuthConsumerSecret(CONSUMER_SECRET)
				.build());
	}

	public static synchronized TwitterHelper getInstance() {
		if (sInstance == null)
			sInstance = new TwitterHelper();
		return sInstance;
	}

	/** A new client, logged in with the stored token if there is one. */
	public Twitter getTwitter() {
		AccessToken token = SettingsHelper.getInstance().getTwitterAccessToken();
		// Built on each call, so a token stored after login is picked up by the next call without
		// resetting the singleton.
		return token == null ? mFactory.getInstance() : mFactory.getInstance(token);
	}

	public void setCurrentActivity(Activity activity) {
		mCurrentActivity = activity;
	}

	public boolean isConnectedToTwitter() {
		return SettingsHelper.getInstance().getTwitterAccessToken() != null;
	}

	/** Logs in first if needed, then tells whether the account is one of the config's VIPs. */
	public void getTwitterAccount(Callbacks.TwitterAccountCallback callback) {
		if (isConnectedToTwitter()) {
			runAccountCallback(callback);
		} else if (mCurrentActivity != null) {
			mPendingAccountCallback = callback;
			mCurrentActivity.startActivityForResult(new Intent(mCurrentActivity, TwitterLoginActivity.class), REQUEST_TWITTER_LOGIN);
		}
	}

	/** Completes the login started by getTwitterAccount. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_TWITTER_LOGIN)
			return;
		final Callbacks.TwitterAccountCallback callback = mPendingAccountCallback;
		// Cleared before the result checks, so a cancelled login drops the callback without
		// calling it.
		mPendingAccountCallback = null;
		if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null)
			return;
		// The login activity returns the request token as an extra and the verifier as a query
		// parameter of the data Uri.
		final RequestToken requestToken = (RequestToken) data.getSerializableExtra("requestToken");
		final String verifier = data.getData().getQueryParameter("oauth_verifier");
		new Thread() {
			@Override
			public void run() {
				try {
					// A failed exchange stores nothing and is only logged, and the pending
					// callback is then never called.
					SettingsHelper.getInstance().setTwitterAccessToken(getTwitter().getOAuthAccessToken(requestToken, verifier));
					if (callback != null)
						runAccountCallback(callback);
				} catch (Exception e) {
					Log.e(TAG, "login failed", e);
				}
			}
		}.start();
	}

	private void runAccountCallback(final Callbacks.TwitterAccountCallback callback) {
		new Thread() {
			@Override
			public void run() {
				boolean isVIP = false;
				try {
					// Any failure is logged and answers false, so the callback still runs once on
					// the main thread.
					isVIP = TVAppConfig.getInstance().getTwitterVIPs().contains(getTwitter().getScreenName());
				} catch (Exception e) {
					Log.e(TAG, "account", e);
				}
				final boolean vip = isVIP;
				mMainHandler.post(new Runnable() {
					public void run() {
						callback.run(vip);
					}
				});
			}
		}.start();
	}

	/** The latest statuses of the config's VIP accounts, newest first; null on failure. */
	public void getTweetsJson(final Callbacks.TwitterStatusCallback callback) {
		new Thread() {
			@Override
			public void run() {
				List<Status> statuses = new ArrayList<Status>();
				try {
					Twitter twitter = getTwitter();
					for (String vip : TVAppConfig.getInstance().getTwitterVIPs())
						statuses.addAll(twitter.getUserTimeline(vip));
					Collections.sort(statuses, new Comparator<Status>() {
						public int compare(Status lhs, Status rhs) {
							// The reversed comparison sorts newest first across all accounts.
							return rhs.getCreatedAt().compareTo(lhs.getCreatedAt());
						}
					});
				} catch (Exception e) {
					Log.e(TAG, "timeline", e);
					statuses = null;
				}
				deliver(callback, statuses);
			}
		}.start();
	}

	private void deliver(final Callbacks.TwitterStatusCallback callback, final List<Status> statuses) {
		mMainHandler.post(new Runnable() {
			public void run() {
				callback.run(statuses);
			}
		});
	}

	/** Statuses holding any of the tags, and for each tag the ids of the statuses holding it. */
	public void getLiveTweetsJson(final Callbacks.LiveTwitterStatusCallback callback, final List<String> tags) {
		new Thread() {
			@Override
			public void run() {
				List<Status> statuses = new ArrayList<Status>();
				final HashMap<String, List<Long>> wall = new HashMap<String, List<Long>>();
				try {
					Twitter twitter = getTwitter();
					for (String tag : tags) {
						List<Long> ids = new ArrayList<Long>();
						for (Status status : twitter.search(new Query(tag)).getTweets()) {
							ids.add(status.getId());
							// Duplicates are kept out of the list by Status equality, while each
							// tag's id list keeps every hit.
							if (!statuses.contains(status))
								statuses.add(status);
						}
						wall.put(tag, ids);
					}
				} catch (Exception e) {
					Log.e(TAG, "live", e);
					// On failure the list is null, but wall still holds the tags completed before
					// the error.
					statuses = null;
				}
				final List<Status> result = statuses;
				mMainHandler.post(new Runnable() {
					public void run() {
						callback.run(result, wall);
					}
				});
			}
		}.start();
	}

	public void postMessage(final String message) {
		new Thread() {
			@Override
			public void run() {
				try {
					// Failures are only logged, and the caller is never told the outcome.
					getTwitter().updateStatus(message);
				} catch (Exception e) {
					Log.e(TAG, "post", e);
				}
			}
		}.start();
	}
}

/*
 * Lazily created singleton over the private "settings" preferences. Each getter supplies its
 * default when the key is absent, and each setter commits at once. The social login is two keys
 * written and removed in one editor commit, so a read finds both or neither unless the file is
 * changed elsewhere. TelestarApplication must have set its context before the first getInstance.
 */
package com.velnemex.telestar.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.velnemex.telestar.TelestarApplication;
import com.velnemex.telestar.model.TVChannelLineup;

import twitter4j.auth.AccessToken;

/**
 * The user's settings, kept in the private "settings" preferences.
 */
public class SettingsHelper {

	private static final String BOUQUET_ID = "bouquetID";
	private static final String PUSH_STATE = "pushNotificationState";
	private static final String LIST_STATE = "listState";
	private static final String TWITTER_TOKEN = "twitterToken";
	private static final String TWITTER_SECRET = "twitterTokenSecret";

	private static SettingsHelper sInstance;
	private SharedPreferences mPreferences;

	private SettingsHelper() {
		mPreferences = TelestarApplication.getAppContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	/**
	 * Synchronized so that only one instance is created when threads race on the first call.
	 */
	public static synchronized SettingsHelper getInstance() {
		if (sInstance == null)
			sInstance = new SettingsHelper();
		return sInstance;
	}

	/** The chosen lineup; the built-in TNT lineup until the user picks one. */
	public String getBouquetID() {
		return mPreferences.getString(BOUQUET_ID, TVChannelLineup.TNT);
	}

	public void setBouquetID(String bouquetID) {
		mPreferences.edit().putString(BOUQUET_ID, bouquetID).commit();
	}

	public boolean getPushNotificationState() {
		// Push notifications are on until the user turns them off.
		return mPreferences.getBoolean(PUSH_STATE, true);
	}

	public void setPushNotificationState(boolean state) {
		mPreferences.edit().putBoolean(PUSH_STATE, state).commit();
	}

	public boolean getListState() {
		return mPreferences.getBoolean(LIST_STATE, false);
	}

	public void setListState(boolean state) {
		mPreferences.edit().putBoolean(LIST_STATE, state).commit();
	}

	/** Null when the user is not logged in. */
	public AccessToken getTwitterAccessToken() {
		String token = mPreferences.getString(TWITTER_TOKEN, null);
		String secret = mPreferences.getString(TWITTER_SECRET, null);
		// Either half missing counts as logged out.
		return token == null || secret == null ? null : new AccessToken(token, secret);
	}

	/** Null logs the user out. */
	public void setTwitterAccessToken(AccessToken accessToken) {
		// A single editor makes token and secret change together in one commit.
		SharedPreferences.Editor editor = mPreferences.edit();
		if (accessToken == null)
			editor.remove(TWITTER_TOKEN).remove(TWITTER_SECRET);
		else
			editor.putString(TWITTER_TOKEN, accessToken.getToken()).putString(TWITTER_SECRET, accessToken.getTokenSecret());
		editor.commit();
	}
}

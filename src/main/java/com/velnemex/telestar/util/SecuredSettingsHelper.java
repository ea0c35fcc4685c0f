/*
 * Lazily created singleton over the private "secured" preferences that hold the login and
 * password. set XORs the UTF-8 bytes with the app's package name, repeated as a key, and stores
 * the result as Base64; get reverses both steps. Because XOR with the same key undoes itself,
 * scramble serves both directions. TelestarApplication must have set its context before the first
 * getInstance.
 */
package com.velnemex.telestar.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.velnemex.telestar.TelestarApplication;

import java.nio.charset.Charset;

/**
 * The PVR account, kept in its own private preferences, values scrambled so they don't read as
 * plain text in the file.
 */
public class SecuredSettingsHelper {

	private static final String FREE_LOGIN = "freeLogin";
	private static final String FREE_PASSWORD = "freePassword";
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private static SecuredSettingsHelper sInstance;
	private SharedPreferences mPreferences;

	private SecuredSettingsHelper() {
		mPreferences = TelestarApplication.getAppContext().getSharedPreferences("secured", Context.MODE_PRIVATE);
	}

	public static synchronized SecuredSettingsHelper getInstance() {
		if (sInstance == null)
			sInstance = new SecuredSettingsHelper();
		return sInstance;
	}

	public String getFreeLogin() {
		return get(FREE_LOGIN);
	}

	public String getFreePassword() {
		return get(FREE_PASSWORD);
	}

	/** Null clears the login. */
	public void setFreeLogin(String login) {
		set(FREE_LOGIN, login);
	}

	/** Null clears the password. */
	public void setFreePassword(String password) {
		set(FREE_PASSWORD, password);
	}

	private String get(String key) {
		String value = mPreferences.getString(key, null);
		// An absent key gives null without any decoding.
		return value == null ? null : new String(scramble(Base64.decode(value, Base64.NO_WRAP)), UTF8);
	}

	private void set(String key, String value) {
		if (value == null)
			mPreferences.edit().remove(key).commit();
		else
			mPreferences.edit().putString(key, Base64.encodeToString(scramble(value.getBytes(UTF8)), Base64.NO_WRAP)).commit();
	}

	private static byte[] scramble(byte[] bytes) {
		byte[] key = TelestarApplication.getAppContext().getPackageName().getBytes(UTF8);
		byte[] result = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			result[i] = (byte) (bytes[i] ^ key[i % key.length]);
		return result;
	}
}

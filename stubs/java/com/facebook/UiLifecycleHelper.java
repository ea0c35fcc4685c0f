/*
 * Stand-in for the Facebook SDK's UiLifecycleHelper (sign-in service, see Session): while the
 * activity is resumed, its callback follows the active session.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {
	private final Session.StatusCallback mCallback;
	private Session mSession;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		mCallback = callback;
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
		mSession = Session.getActiveSession();
		if (mSession != null && mCallback != null) {
			mSession.addCallback(mCallback);
		}
	}

	public void onPause() {
		if (mSession != null) {
			mSession.removeCallback(mCallback);
			mSession = null;
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onDestroy() {
		onPause();
	}
}

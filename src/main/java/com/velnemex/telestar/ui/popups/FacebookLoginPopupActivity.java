package com.velnemex.telestar.ui.popups;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.Session;
import com.facebook.SessionState;

/**
 * Opens the Facebook session and finishes with result code 1 (RESULT_FIRST_USER) once it is
 * open, which is the code the sharing screens wait for; a failed login finishes with
 * RESULT_CANCELED.
 */
public class FacebookLoginPopupActivity extends Activity {

	private final Session.StatusCallback mCallback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			if (isFinishing()) {
				return;
			}
			if (state.isOpened()) {
				setResult(RESULT_FIRST_USER);
				finish();
			} else if (state.isClosed() || exception != null) {
				setResult(RESULT_CANCELED);
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		Session.openActiveSession(this, true, mCallback);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Session session = Session.getActiveSession();
		if (session != null) {
			session.onActivityResult(this, requestCode, resultCode, data);
		}
	}
}

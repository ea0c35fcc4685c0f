package com.velnemex.util.ui;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

/**
 * Hides and shows the system bars of an activity. With the full-screen flag (2) the status bar
 * goes away while hidden; the anchor view carries the system UI visibility.
 */
public class SystemUiHider {
	private static final int FLAG_FULLSCREEN = 2;

	private final Activity mActivity;
	private final View mAnchorView;
	private final int mFlags;

	private SystemUiHider(Activity activity, View anchorView, int flags) {
		mActivity = activity;
		mAnchorView = anchorView;
		mFlags = flags;
	}

	public static SystemUiHider getInstance(Activity activity, View anchorView, int flags) {
		return new SystemUiHider(activity, anchorView, flags);
	}

	/**
	 * Starts with the system bars shown.
	 */
	public void setup() {
		show();
	}

	public void hide() {
		int visibility = View.SYSTEM_UI_FLAG_LOW_PROFILE;
		if ((mFlags & FLAG_FULLSCREEN) != 0) {
			visibility |= View.SYSTEM_UI_FLAG_FULLSCREEN;
			mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		mAnchorView.setSystemUiVisibility(visibility);
	}

	public void show() {
		mAnchorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
		if ((mFlags & FLAG_FULLSCREEN) != 0) {
			mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}
}

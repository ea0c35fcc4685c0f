package com.velnemex.telestar.service;

import android.app.Notification;
import android.content.Context;
import android.util.Log;

import com.velnemex.telestar.R;
import com.velnemex.telestar.util.SettingsHelper;
import com.ubikod.capptain.android.sdk.reach.CapptainDefaultNotifier;
import com.ubikod.capptain.android.sdk.reach.CapptainReachInteractiveContent;

/**
 * Capptain notifier that uses the app's own overlay layout and view ids, whatever the category.
 */
public class MyNotifier extends CapptainDefaultNotifier {

	public MyNotifier(Context context) {
		super(context);
	}

	@Override
	protected int getOverlayLayoutId(String category) {
		return R.layout.capptain_notification_overlay;
	}

	@Override
	public Integer getOverlayViewId(String category) {
		return R.id.capptain_notification_overlay;
	}

	@Override
	public Integer getInAppAreaId(String category) {
		return R.id.capptain_notification_area;
	}

	/**
	 * Be notified when a notification is about to be shown
	 * 
	 * @param notification
	 *            the prepared notification
	 * @param interactiveContent
	 *            the content based reaction
	 * @return true if the notification should be shown, false otherwise
	 */
	@Override
	protected boolean onNotificationPrepared(Notification notification,
			CapptainReachInteractiveContent interactiveContent)
			throws RuntimeException {

		// This only logs the block. The returned setting decides whether the notification is
		// shown, and false suppresses it.
		if (!SettingsHelper.getInstance().getPushNotificationState()) {
			Log.i("MyNotifier", "The notification " + notification
					+ " is blocked");
		}

		return SettingsHelper.getInstance().getPushNotificationState();
	}

}

/*
 * Abstract base for a device the app can change channels on, holding the ZappingHelper given at
 * construction. Subclasses supply equality, connection state, name, icon, connecting with a
 * callback, disconnecting, zapping and showing a remote. Live recording stays off unless a
 * subclass overrides allowsLiveRecording and putInLiveRecordingMode.
 */
package com.velnemex.telestar.util.zapping;

import android.app.Activity;

import com.velnemex.telestar.model.TVChannel;

public abstract class ZappingDevice {

	private ZappingHelper mHelper;

	public ZappingDevice(ZappingHelper helper) {
		mHelper = helper;
	}

	public ZappingHelper getHelper() {
		return mHelper;
	}

	@Override
	public String toString() {
		return String.format("%s {name: %s, isConnected: %b}", getClass().getSimpleName(),
			getName(), isConnected());
	}

	/**
	 * Abstract so each subclass defines device identity; helpers and activities compare devices
	 * with equals.
	 */
	@Override
	public abstract boolean equals(Object o);

	public abstract boolean isConnected();

	public abstract String getName();

	public abstract int getIconDrawableId();

	public abstract void connect(OnConnectListener listener);

	public abstract void disconnect();

	public abstract boolean zapToChannel(TVChannel channel);

	public abstract void showRemote(Activity activity);

	public boolean allowsLiveRecording() {
		return false;
	}

	public void putInLiveRecordingMode() {
	}

	public interface OnConnectListener {
		public void onConnectionSuccess(ZappingDevice device);

		public void onConnectionFailure(ZappingDevice device);
	}
}

/*
 * Tracks the zapping devices one helper can reach, the device it is connected to, and a
 * process-wide active helper with listeners shared by every helper. Code that finds devices passes
 * them in through setDevices, which derives remote availability and notifies every listener.
 * setActiveDevice disconnects any current device, asks the new one to connect, and on the connect
 * callback stores it and notifies both the global listeners and the per-call listener. activate
 * must run before getInstance returns this helper. Activating another helper deactivates this one,
 * and the device-list screens report the active device when their result arrives.
 */
package com.velnemex.telestar.util.zapping;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.Toast;

import com.velnemex.telestar.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class handles managing and connecting to compatible zapping devices.
 *
 */
public class ZappingHelper {

	private static final String TAG = "ZappingHelper";

	public interface OnDeviceSelectionListener {
		public void onDeviceSelected(ZappingDevice device);
	}

	public interface OnDeviceActivationListener {
		public void onDeviceActivationSuccess(ZappingDevice device);

		public void onDeviceActivationFailure(ZappingDevice myDevice);
	}

	public interface ZappingHelperListener {

		/**
		 * This method must be called when a device comes in range or is
		 * retrieved from a scan.
		 *
		 * @param helper
		 * @param devices
		 */
		public void onDeviceListChanged(ZappingHelper helper,
				List<ZappingDevice> devices);

		public void onRemoteAvailabilityChanged(ZappingHelper helper,
				boolean availability);

		public void onDeviceConnected(ZappingHelper helper, ZappingDevice device);

		public void onDeviceDisconnected(ZappingHelper helper,
				ZappingDevice device);
	}

	/**
	 * Shared by all helper instances, so a listener hears events from whichever helper fires them;
	 * being a set, a listener added twice is held once and called once.
	 */
	private static Set<ZappingHelperListener> sListeners = new HashSet<ZappingHelper.ZappingHelperListener>();

	/**
	 * Each of these four methods sends one event to every registered listener and passes the
	 * firing helper along.
	 */
	private static void callListeners_onDeviceConnected(ZappingHelper helper,
			ZappingDevice device) {
		for (ZappingHelperListener listener : sListeners) {
			listener.onDeviceConnected(helper, device);
		}
	}

	private static void callListeners_onDeviceDisconnected(ZappingHelper helper,
			ZappingDevice device) {
		for (ZappingHelperListener listener : sListeners) {
			listener.onDeviceDisconnected(helper, device);
		}
	}

	private static void callListeners_onRemoteAvailabilityChanged(
			ZappingHelper helper, boolean availability) {
		for (ZappingHelperListener listener : sListeners) {
			listener.onRemoteAvailabilityChanged(helper, availability);
		}
	}

	private static void callListeners_onDeviceListChanged(
			ZappingHelper helper, List<ZappingDevice> devices) {
		for (ZappingHelperListener listener : sListeners) {
			listener.onDeviceListChanged(helper, devices);
		}
	}

	/**
	 * Null until activate or setDevices assigns it, so getDevices can return null before
	 * activation.
	 */
	private List<ZappingDevice> mDevices;
	private boolean mRemoteAvailable;
	private ZappingDevice mActiveDevice;
	/**
	 * Used to build toasts, to resolve strings and to start the device-list activity when no
	 * parent is given.
	 */
	private Context mContext;

	public Context getContext() {
		return mContext;
	}

	/*
	 * NOTE ^ Only one ActiveInstance can exist at a time. Active instance must
	 * be set as soon as Zapping activity is started If active instance is null,
	 * remote control should not be available or should disappear when starting
	 * its Activity.
	 */
	private static ZappingHelper sActiveInstance;

	public ZappingHelper(Context ctx) {
		mContext = ctx;
	}

	public static void addListener(ZappingHelperListener listener) {
		sListeners.add(listener);
	}

	public static void removeListener(ZappingHelperListener listener) {
		sListeners.remove(listener);
	}

	/**
	 * Returns null while no helper is activated or after the active one has been deactivated.
	 */
	public static ZappingHelper getInstance() {
		return sActiveInstance;
	}

	public boolean allowsLiveRecording() {
		return false;
	}

	public boolean isRemoteAvailable() {
		return mRemoteAvailable;
	}

	/**
	 * Listeners are notified on every call, even when the value does not change.
	 */
	protected void setRemoteAvailable(boolean mRemoteAvailable) {
		this.mRemoteAvailable = mRemoteAvailable;
		callListeners_onRemoteAvailabilityChanged(this, this.mRemoteAvailable);
	}

	public List<ZappingDevice> getDevices() {
		return mDevices;
	}

	/**
	 * The list must be non-null because its size is read; for example, two devices make the remote
	 * available and an empty list makes it unavailable. Availability listeners fire before list
	 * listeners.
	 */
	protected void setDevices(List<ZappingDevice> mDevices) {
		this.mDevices = mDevices;
		setRemoteAvailable(this.mDevices.size() > 0);
		callListeners_onDeviceListChanged(this, this.mDevices);
	}

	public ZappingDevice getActiveDevice() {
		return mActiveDevice;
	}

	/**
	 * Asking for the device that is already active reports success at once without reconnecting.
	 * Passing null disconnects the current device and reports failure with null.
	 */
	public void setActiveDevice(final ZappingDevice myDevice,
			final OnDeviceActivationListener listener) {
		if (mActiveDevice != null && mActiveDevice.equals(myDevice)) {
			if (listener != null) {
				listener.onDeviceActivationSuccess(myDevice);
			}
			return;
		}

		// Disconnecting first keeps at most one device connected, and listeners hear the
		// disconnect before any connect event.
		disconnectActiveDevice();
		if (myDevice != null) {

			// Toasts are posted through mHandler so they run on the thread whose Looper the helper
			// was built on, whatever thread runs this method or the connect callbacks.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(
							mContext,
							String.format(mContext
									.getString(R.string.zapping_connection_progress),
									myDevice.getName()), Toast.LENGTH_SHORT)
							.show();
				}
			});
			myDevice.connect(new ZappingDevice.OnConnectListener() {
				@Override
				public void onConnectionSuccess(final ZappingDevice device) {
					Log.v(TAG, "onConnectionSuccess");
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(
									mContext,
									String.format(
											mContext.getString(R.string.zapping_connection_success),
											device.getName()), Toast.LENGTH_SHORT)
									.show();
						}
					});
					// The active device is set only on success, so getActiveDevice returns null
					// while a connection is pending.
					mActiveDevice = device;
					callListeners_onDeviceConnected(ZappingHelper.this, device);
					if (listener != null) {
						listener.onDeviceActivationSuccess(device);
					}
				}

				@Override
				public void onConnectionFailure(final ZappingDevice device) {
					Log.v(TAG, "onConnectionFailure");
					// After a failure no device is active, because the previous one was already
					// disconnected above.
					mActiveDevice = null;
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(
									mContext,
									String.format(
											mContext.getString(R.string.zapping_connection_error),
											device.getName()), Toast.LENGTH_LONG)
									.show();
						}
					});
					if (listener != null) {
						listener.onDeviceActivationFailure(device);
					}
				}
			});
		} else {
			mActiveDevice = null;
			if (listener != null) {
				listener.onDeviceActivationFailure(myDevice);
			}
		}
	}

	/**
	 * This method must be called as soon as the Zapping activity is started or
	 * removed
	 */
	public void activate() {
		// A second activate on the current helper does nothing. Switching helpers disconnects this
		// helper's device and deactivates the previous helper. The device list is reset to empty,
		// but availability is not recomputed.
		if (sActiveInstance != this) {
			disconnectActiveDevice();
			if (sActiveInstance != null) {
				sActiveInstance.deactivate();
			}
			sActiveInstance = this;
			mDevices = new ArrayList<ZappingDevice>();
		}
	}

	/**
	 * This method should be called as soon as the Activity using this zapping
	 * listener is stopped.
	 */
	public void deactivate() {
		// Availability listeners are notified even if this helper is not the active one. The
		// static instance is cleared only when it points to this helper.
		setRemoteAvailable(false);
		disconnectActiveDevice();
		if (sActiveInstance == this) {
			sActiveInstance = null;
		}
	}

	/**
	 * The listener receives whichever device is active when the result arrives, not anything read
	 * from resultData. Any result code other than NO_ERROR yields null. A null parent starts the
	 * activity from the stored context with FLAG_ACTIVITY_NEW_TASK; a parent that is neither an
	 * Activity nor a Fragment starts nothing.
	 */
	public void showZappingDeviceListScreen(Object parent,
			final OnDeviceSelectionListener listener) {
		Intent i = new Intent(mContext, ZappingDeviceListActivity.class);
		i.putExtra("EXTRA_RESULT_RECEIVER", new ResultReceiver(null) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				if (resultCode == ZappingDeviceListActivity.NO_ERROR) {
					if (listener != null) {
						listener.onDeviceSelected(mActiveDevice);
					}
				} else {
					if (listener != null) {
						listener.onDeviceSelected(null);
					}
				}
			}
		});
		if (parent == null) {
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(i);
		} else if (parent instanceof Activity) {
			Activity activity = (Activity) parent;
			activity.startActivity(i);
		} else if (parent instanceof Fragment) {
			Fragment fragment = (Fragment) parent;
			fragment.startActivity(i);
		}
	}

	/**
	 * Same as above, but an Activity or Fragment parent starts the screen for a result with
	 * requestId. A null parent falls back to a plain start, so requestId is then unused.
	 */
	public void showZappingDeviceListScreenForResult(Object parent,
			int requestId, final OnDeviceSelectionListener listener) {
		Intent i = new Intent(mContext, ZappingDeviceListActivity.class);
		i.putExtra("EXTRA_RESULT_RECEIVER", new ResultReceiver(null) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				if (resultCode == ZappingDeviceListActivity.NO_ERROR) {
					if (listener != null) {
						listener.onDeviceSelected(mActiveDevice);
					}
				} else {
					if (listener != null) {
						listener.onDeviceSelected(null);
					}
				}
			}
		});
		if (parent == null) {
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(i);
		} else if (parent instanceof Activity) {
			Activity activity = (Activity) parent;
			activity.startActivityForResult(i, requestId);
		} else if (parent instanceof Fragment) {
			Fragment fragment = (Fragment) parent;
			fragment.startActivityForResult(i, requestId);
		}
	}

	/**
	 * The device is kept in a local variable so listeners still receive it while getActiveDevice
	 * already returns null.
	 */
	private void disconnectActiveDevice() {
		if (mActiveDevice != null) {
			ZappingDevice device = mActiveDevice;
			mActiveDevice.disconnect();
			mActiveDevice = null;
			callListeners_onDeviceDisconnected(this, device);
		}
	}

	/**
	 * Created during construction, so it is bound to the Looper of the thread that built the
	 * helper.
	 */
	private Handler mHandler = new Handler();

}

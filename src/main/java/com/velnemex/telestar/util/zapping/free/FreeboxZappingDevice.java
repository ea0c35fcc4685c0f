/*
 * Wraps one discovered network service as a zapping device that is driven through the native
 * foils_hid library. connect stops discovery and starts a thread whose run calls nativeMainLoop
 * with the service's first host address and its port. The native side reports status codes to
 * NativeFoilsHIDListener, which updates mIsConnected and tells the connect listener on the first
 * CONNECTED status. Key presses go out through nativeSendRemoteCode from zapToChannel,
 * putInLiveRecordingMode and FreeRemoteFragment. disconnect calls nativeClose and starts discovery
 * again.
 */
package com.velnemex.telestar.util.zapping.free;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.velnemex.telestar.R;
import com.velnemex.telestar.model.TVChannel;
import com.velnemex.telestar.util.zapping.RemoteActivity;
import com.velnemex.telestar.util.zapping.ZappingDevice;
import com.velnemex.telestar.util.zapping.ZappingHelper;

import javax.jmdns.ServiceEvent;

public class FreeboxZappingDevice extends ZappingDevice implements Runnable {

	private static final String TAG = "FreeboxZappingDevice";  
	private NativeFoilsHIDListener mNativeListener = new NativeFoilsHIDListener();
	/**
	 * Volatile because the listener callback writes it while other threads read it through
	 * isConnected, zapToChannel and connect.
	 */
	private volatile boolean mIsConnected;
	private Thread mThreadLoop;
	private OnConnectListener mOnConnectListener;
	private ServiceEvent mServiceInfo;

	public FreeboxZappingDevice(ZappingHelper helper, ServiceEvent serviceInfo) {
		super(helper);
		mServiceInfo = serviceInfo;
	}

	@Override
	public String getName() {
		return String.format("%s", mServiceInfo.getName());
	}

	@Override
	public int getIconDrawableId() {
		return R.drawable.pairing_box;
	}

	@Override
	public boolean isConnected() {
		return mIsConnected;
	}

	@Override
	public int hashCode() {
		// Hashes on the first resolved host address of the service.
		return mServiceInfo.getInfo().getHostAddresses()[0].hashCode();
	}

	private static final byte SHIFT_KEY_VALUE = 0x0;
	/**
	 * Index i holds the key for digit i. SHIFT_KEY_VALUE is 0, so each entry equals its constant:
	 * index 0 is 0x62, index 1 is 0x59, and so on up to index 9, which is 0x61.
	 */
	private static final byte[] sKeypadValues = new byte[] { SHIFT_KEY_VALUE+0x62, SHIFT_KEY_VALUE+0x59, SHIFT_KEY_VALUE+0x5A,
			SHIFT_KEY_VALUE+0x5B, SHIFT_KEY_VALUE+0x5C, SHIFT_KEY_VALUE+0x5D, SHIFT_KEY_VALUE+0x5E, SHIFT_KEY_VALUE+0x5F,
			SHIFT_KEY_VALUE+0x60, SHIFT_KEY_VALUE+0x61 };

	@Override
	public boolean zapToChannel(TVChannel channel) {
		if (mIsConnected) {
			// The channel number is sent one digit at a time on page 2. For example, zapCode 12
			// becomes "12", which sends sKeypadValues[1] = 0x59 and then sKeypadValues[2] = 0x5A.
			// The method returns true once every digit is sent, whatever each send returned.
			String sZapCode = ""+channel.zapCode;
			for (int i=0; i<sZapCode.length(); i++) {
				char c = sZapCode.charAt(i);
				byte code = sKeypadValues[c - '0'];
				nativeSendRemoteCode(code, 2);
			}
			return true;
		}
		return false;
	}

	@Override
	public void connect(OnConnectListener onConnectListener) {
		// When not connected, success is reported later by the listener on the loop thread, not by
		// this call. When already connected, the listener is called right away on the caller's
		// thread.
		if (!mIsConnected) {
			((FreeboxZappingHelper)getHelper()).stopSearch();
			mOnConnectListener = onConnectListener;
			mThreadLoop = new Thread(this);
			mThreadLoop.start();
		} else {
			if (onConnectListener != null) {
				onConnectListener.onConnectionSuccess(this);
			}
		}
	}

	@Override
	public void disconnect() {
		// mIsConnected is not cleared here. It changes only through the status callback or at the
		// start of run.
		nativeClose();
		((FreeboxZappingHelper)getHelper()).startSearch();
		mThreadLoop = null;
	}
	
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof FreeboxZappingDevice)) {
			return false;
		} else {
			FreeboxZappingDevice that = (FreeboxZappingDevice) o;
			return mServiceInfo.equals(that.mServiceInfo);
		}
	}

	@Override
	public void showRemote(Activity parent) {
		Intent intent = new Intent(getHelper().getContext(), RemoteActivity.class);
		intent.putExtra("EXTRA_FRAGMENT_CLASS", FreeRemoteFragment.class);
		// When no Activity is given, the activity starts from the helper's context, and Android
		// requires FLAG_ACTIVITY_NEW_TASK for that.
		if (parent == null) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getHelper().getContext().startActivity(intent);
		} else {
			parent.startActivity(intent);
		}
	}
	
	@Override
	public boolean allowsLiveRecording() {
		return true;
	}

	@Override
	public void putInLiveRecordingMode() {
		// Sends the same page and code as the REC button in FreeRemoteFragment, which is page 3
		// and 0xb2.
		nativeSendRemoteCode(0xb2, 3);
	}

	public native void nativeClose();

	public native void nativeMainLoop(String host, int port, NativeFoilsHIDListener listener);

	public native boolean nativeSendRemoteCode(int keyCode, int pageNo);

	/**
	 * Status codes that the native loop passes to onStatusChanged. Only CONNECTED, RESOLVE_FAILED
	 * and DROPPED change mIsConnected.
	 */
	private static final int FOILS_HID_IDLE = 0;
	private static final int FOILS_HID_CONNECTING = 1;
	private static final int FOILS_HID_CONNECTED = 2;
	private static final int FOILS_HID_RESOLVE_FAILED = 3;
	private static final int FOILS_HID_DROPPED = 4;

	private class NativeFoilsHIDListener {
		void onStatusChanged(int status) {
			Log.d(TAG, ">>>> Status changed : " + status);
			switch (status) {
			case FOILS_HID_IDLE:
				break;

			case FOILS_HID_CONNECTING:
				break;

			case FOILS_HID_CONNECTED:
				// The guard fires the connect listener only on a change from disconnected, so
				// repeated CONNECTED reports do not call it again.
				if (!mIsConnected) {
					mIsConnected = true;
					if (mOnConnectListener != null) {
						mOnConnectListener.onConnectionSuccess(FreeboxZappingDevice.this);
					}
				}
				break;

			case FOILS_HID_RESOLVE_FAILED:
				mIsConnected = false;
				break;

			case FOILS_HID_DROPPED:
				mIsConnected = false;
				break;

			default:
				break;
			}
		}
	}

	static {
		// Loaded when the class is initialised, before any native method can be called.
		System.loadLibrary("foils_hid");
	}

	@Override
	public void run() {
		// Cleared first so that a reconnect starts out disconnected and the next CONNECTED status
		// notifies the listener again. This thread lasts as long as nativeMainLoop runs.
		mIsConnected = false;
		Log.d(TAG, ">>> run");
		nativeMainLoop(mServiceInfo.getInfo().getHostAddresses()[0], mServiceInfo.getInfo().getPort(), mNativeListener);
		Log.d(TAG, "<<< run");
	}
}

/*
 * Represents a UPnP-discovered Orange set-top box that is controlled by plain HTTP GET requests
 * carrying remote key codes. Its base URL is derived once from the host of the device's descriptor
 * URL, and connect only sets a flag. Zapping, live recording and the remote screen therefore all
 * end in sendOrangeRemoteCode. Zapping and recording run that blocking call on new threads.
 */
package com.velnemex.telestar.util.zapping.orange;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.velnemex.telestar.R;
import com.velnemex.telestar.model.TVChannel;
import com.velnemex.telestar.model.TVHttpClient;
import com.velnemex.telestar.util.zapping.RemoteActivity;
import com.velnemex.telestar.util.zapping.ZappingDevice;
import com.velnemex.telestar.util.zapping.ZappingHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.teleal.cling.model.meta.RemoteDevice;

public class OrangeZappingDevice extends ZappingDevice {
	private static final String TAG = "OrangeZappingDevice";
	/**
	 * Index i holds 0x0200 + i, so a decimal digit maps straight to its code by subtracting '0'.
	 */
	private static final int[] sKeypadValues = { 0x0200, 0x0201, 0x0202, 0x0203, 0x0204, 0x0205, 0x0206, 0x0207, 0x0208, 0x0209 };

	private RemoteDevice mDevice;
	private String mBaseURL;
	private boolean mIsConnected;

	public OrangeZappingDevice(ZappingHelper helper, RemoteDevice device) {
		super(helper);
		mDevice = device;

		// Keeps only the host and always uses port 8080, whatever port the descriptor URL had.
		mBaseURL = String.format("http://%s:8080", mDevice.getIdentity().getDescriptorURL().getHost());
		Log.d(TAG, "mBaseURL: " + mBaseURL);
	}

	@Override
	public String getName() {
		String s;

		try {
			// Encodes the name's characters as ISO-8859-15 bytes and decodes those bytes as UTF-8.
			// If either charset is unsupported, the name is returned unchanged.
			s = new String(mDevice.getDetails().getFriendlyName().getBytes("ISO-8859-15"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			s = mDevice.getDetails().getFriendlyName();
		}

		return s;
	}

	@Override
	public int getIconDrawableId() {
		return R.drawable.pairing_box;
	}

	@Override
	public boolean isConnected() {
		return mIsConnected;
	}

	/**
	 * Returns true as soon as the send thread is started, so the result says the device was
	 * connected, not that the box changed channel.
	 */
	@Override
	public boolean zapToChannel(TVChannel channel) {
		boolean ret = false;
		if (isConnected()) {
			ret = true;
			final TVChannel chnl = channel;
			Thread t = new Thread() {
				public void run() {
					// For zapCode 42 this sends 0x0204 and then 0x0202. A failed key is printed
					// and the next digit is still sent. Any character other than 0-9 gives an
					// index outside the array.
					String sZapCode = String.valueOf(chnl.zapCode);
					Log.v(TAG, ">>> chnl =  " + sZapCode);
					Log.v(TAG, ">>> chnl size=  " + sZapCode.length());
					for (int i = 0; i < sZapCode.length(); i++) {
						char c = sZapCode.charAt(i);
						int code = sKeypadValues[c - '0'];
						try {
							sendOrangeRemoteCode(code);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			};
			t.start();
		}

		return ret;
	}

	@Override
	public void connect(OnConnectListener listener) {
		mIsConnected = true;
		listener.onConnectionSuccess(this);
	}

	@Override
	public void disconnect() {
		mIsConnected = false;
	}

	@Override
	public boolean equals(Object o) {
		boolean isEqual;

		if (!(o instanceof OrangeZappingDevice)) {
			isEqual = false;
		} else {
			OrangeZappingDevice other = (OrangeZappingDevice) o;
			// Equality follows the wrapped RemoteDevice, so two wrappers of the same discovered
			// box are equal.
			isEqual = mDevice.equals(other.mDevice);
		}

		return isEqual;
	}

	@Override
	public void showRemote(Activity parent) {
		// The fragment class is passed as an extra on the intent that starts RemoteActivity.
		Intent intent = new Intent(getHelper().getContext(), RemoteActivity.class);
		intent.putExtra("EXTRA_FRAGMENT_CLASS", OrangeRemoteFragment.class);

		// Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK, hence
		// the flag when no parent is given.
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
		Thread t = new Thread() {
			public void run() {
				try {
					// 167 is the same code that OrangeRemoteFragment maps to its REC button.
					sendOrangeRemoteCode(167);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
		t.start();
	}

	/**
	 * Blocking, and the callers here run it off the main thread. For key 513 it requests
	 * <base>/remoteControl/cmd?operation=01&key=513&mode=0. The response is ignored, and the
	 * connection manager is shut down in the finally block even when execute throws.
	 */
	public void sendOrangeRemoteCode(int keyCode) throws IOException {
		HttpClient client = new DefaultHttpClient();

		// The user agent is set only when TVHttpClient provides one; otherwise the client's
		// default is sent.
		if (TVHttpClient.USER_AGENT != null) {
			client.getParams().setParameter("http.useragent", TVHttpClient.USER_AGENT);
		}

		HttpGet request = new HttpGet(String.format("%s/remoteControl/cmd?operation=01&key=%d&mode=0", mBaseURL, keyCode));
		try {
			client.execute(request);
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}

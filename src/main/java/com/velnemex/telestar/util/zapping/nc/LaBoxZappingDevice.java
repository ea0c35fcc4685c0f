/*
 * Represents one discovered box as a zapping device and drives it through the shared static
 * WebSocketManager. connect derives the box address from the Wi-Fi gateway and opens a secure
 * WebSocket on port 7682. The handler's onOpen then marks the link up and reports success to the
 * listener passed to connect, while onClose marks it down. Zapping, key sends and live recording
 * all use the same static connection, so connection state is shared by every instance rather than
 * held per device.
 */
package com.velnemex.telestar.util.zapping.nc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.velnemex.telestar.R;
import com.velnemex.telestar.model.TVChannel;
import com.velnemex.telestar.util.zapping.RemoteActivity;
import com.velnemex.telestar.util.zapping.ZappingDevice;
import com.velnemex.telestar.util.zapping.ZappingHelper;
import com.velnemex.telestar.util.zapping.nc.autobahn.WebSocketConnectionHandler;
import com.velnemex.telestar.util.zapping.nc.autobahn.WebSocketException;
import com.velnemex.telestar.util.zapping.nc.autobahn.WebSocketManager;

import org.teleal.cling.model.meta.RemoteDevice;

public class LaBoxZappingDevice extends ZappingDevice {

	private static final String TAG = "LaBoxZappingDevice";

	private RemoteDevice mDevice;
	private OnConnectListener mOnConnectListener;

	public LaBoxZappingDevice(ZappingHelper helper, RemoteDevice device) {
		super(helper);
		this.mDevice = device;
	}

	@Override
	public String getName() {
		return mDevice.getDetails().getFriendlyName();
	}

	@Override
	public int getIconDrawableId() {
		return R.drawable.pairing_box;
	}

	@Override
	public boolean isConnected() {
		// Reads a static flag that onOpen sets and onClose clears, so it reflects the single
		// shared connection rather than this particular box.
		return WebSocketManager.isConnected;
	}

	@Override
	public boolean zapToChannel(TVChannel channel) {

		// Runs on the caller's thread and returns false only when WebSocketManager throws
		// WebSocketException, otherwise true.
		boolean success = true;

		Log.v(TAG, "zapToChannel");

		try {
			WebSocketManager.zapToNcBox(channel.zapCode);
		} catch (WebSocketException e1) {
			e1.printStackTrace();
			success = false;
		}

		return success;
	}

	@Override
	public void connect(OnConnectListener pairingListener) {

		// Stored before connecting because onOpen calls it, and a null listener would throw there.
		this.mOnConnectListener = pairingListener;

		Context ctx = getHelper().getContext();
		WifiManager MyWifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		DhcpInfo myDhcpInfo = MyWifiManager.getDhcpInfo();

		// DhcpInfo packs the IPv4 gateway with the first octet in the lowest byte, so shifting by
		// 8, 16 and 24 yields the remaining octets in order.
		int BoxGateway_a = myDhcpInfo.gateway & 0xFF;
		int BoxGateway_b = (myDhcpInfo.gateway >> 8) & 0xFF;
		int BoxGateway_c = (myDhcpInfo.gateway >> 16) & 0xFF;
		int BoxGateway_d = (myDhcpInfo.gateway >> 24) & 0xFF;

		// the box's websocket server sits two addresses above the gateway
		BoxGateway_d += 2;
		BoxGateway_d %= 256;

		Log.v("GLOBAL", ">>>>>>>>>>>> ws Ip :" + BoxGateway_a + "." + BoxGateway_b + "." + BoxGateway_c + "." + BoxGateway_d);

		// The static flag limits init to a single run.
		if (!WebSocketManager.isInit) {
			WebSocketManager.init();
		}

		String wsuri = "wss://" + BoxGateway_a + "." + BoxGateway_b + "." + BoxGateway_c + "." + BoxGateway_d + ":7682";

		WebSocketManager.Connect(mWebSocketConnectionHandler, wsuri);

	}

	@Override
	public void disconnect() {
		WebSocketManager.disconnect();

	}

	@Override
	public boolean equals(Object obj) {
		// Equality depends only on the wrapped RemoteDevice, and the helper relies on this when it
		// matches the active device and removes the device from the list.
		return (obj instanceof LaBoxZappingDevice) && mDevice.equals(((LaBoxZappingDevice) obj).mDevice); // device
																											// is
																											// enough
																											// to
																											// qualify
																											// for
																											// equality
	}

	@Override
	public void showRemote(Activity parent) {
		Intent remoteIntent = new Intent(getHelper().getContext(), RemoteActivity.class);
		remoteIntent.putExtra("EXTRA_FRAGMENT_CLASS", LaBoxRemoteFragment.class);

		if (parent == null) {
			// Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK,
			// which is why only this branch sets it.
			remoteIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getHelper().getContext().startActivity(remoteIntent);
		} else {
			parent.startActivity(remoteIntent);
		}

	}

	@Override
	public boolean allowsLiveRecording() {
		return true;
	}

	@Override
	public void putInLiveRecordingMode() {
		// Sends the same code that the remote fragment maps to its REC button, on a new thread.
		// The method returns before the send completes, and a failure is only printed.
		Thread t = new Thread() {
			public void run() {
				try {
					WebSocketManager.sendToNcBox(0xf70a);
				} catch (WebSocketException e) {
					e.printStackTrace();
				}

			}
		};
		t.start();
	}

	/**
	 * WebSocketConnection handler listener
	 */
	WebSocketConnectionHandler mWebSocketConnectionHandler = new WebSocketConnectionHandler() {

		@Override
		public void onOpen() {
			Log.v(TAG, "Status: WebSocketManager is connected to Box");
			WebSocketManager.isConnected = true;

			mOnConnectListener.onConnectionSuccess(LaBoxZappingDevice.this);
			
		}

		@Override
		public void onTextMessage(String payload) {
			Log.v(TAG, "Got echo: " + payload);
		}

		@Override
		public void onClose(int code, String reason) {
			Log.v(TAG, "Connection lost.");
			// Only the flag is cleared, and the connect listener is not told about the loss.
			WebSocketManager.isConnected = false;
		}

	};

}

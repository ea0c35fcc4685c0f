/*
 * Wraps one shared WebSocket behind static methods that connect to the box and send it JSON text
 * commands. init must run first, since every other method dereferences the socket it creates, and
 * that same socket is reused across connect, disconnect and every send. The key, ASCII and zap
 * senders each build a nested object whose Params member holds the action, a fixed LAN token, and
 * the phone's manufacturer, model and SDK level.
 */
package com.velnemex.telestar.util.zapping.nc.autobahn;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebSocketManager {
	private static final String TAG = "WebSocketManager";
	/**
	 * Created by init and null until then, so any other call made before init throws a
	 * NullPointerException.
	 */
	private static WebSocket mWebSocket;
	public static boolean isInit = false;
	/**
	 * Nothing in this class writes this flag. sendAsciiToNcBox and zapToNcBox check it instead of
	 * the socket's own state, so callers must set it to true before those methods will send
	 * anything.
	 */
	public static boolean isConnected = false;

	public static void init() {
		mWebSocket = new WebSocketConnection();
		isInit = true;
	}

	/**
	 * The options turn off certificate-authority verification, and the single subprotocol is
	 * offered. A WebSocketException thrown by connect is printed and not rethrown, so the method
	 * returns normally whether or not the attempt started.
	 */
	public static void Connect(WebSocketConnectionHandler mWebSocketConnectionHandler, String wsuri) {
		Log.v(TAG, "Status: Connecting to " + wsuri + " ..");
		WebSocketOptions mWebSocketOptions = new WebSocketOptions();
		mWebSocketOptions.setVerifyCertificateAuthority(false);
		String[] mwsSubprotocols = new String[] { "lws-bidirectional-protocol" };

		try {
			mWebSocket.connect(wsuri, mwsSubprotocols, mWebSocketConnectionHandler, mWebSocketOptions);
		} catch (WebSocketException e) {
			e.printStackTrace();

		}
	}

	public static void setNewConnectionHandler(WebSocket.ConnectionHandler wsHandler) {
		Log.v(TAG, "setNewConnectionHandler");
		mWebSocket.setNewConnectionHandler(wsHandler);
	}

	public static void disconnect() {
		Log.v(TAG, "disconnect");
		mWebSocket.disconnect();
	}

	/**
	 * Sends the string unchanged, and silently drops it when the socket is not connected.
	 */
	public static void sendTextToNcBox(String mString) throws WebSocketException {
		if (mWebSocket.isConnected()) {
			mWebSocket.sendTextMessage(mString);
		}
	}

	/**
	 * For keyCode 5 on SDK level 19 the message is
	 * {"Params":{...,"DeviceSoftVersion":"SDK19","Press":[5]}}. If a put fails, the exception is
	 * printed and the partly built object is still sent.
	 */
	public static void sendToNcBox(int keyCode) throws WebSocketException {
		if (mWebSocket.isConnected()) {
			JSONObject myNcData = new JSONObject();
			JSONObject myNcDataParams = new JSONObject();
			JSONArray myNcDataPressArray = new JSONArray();
			
			try {
				myNcDataPressArray.put(keyCode);
				myNcDataParams.put("Action", "ButtonEvent");
				myNcDataParams.put("Token", "LAN");
				myNcDataParams.put("DeviceModel", android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL);
				myNcDataParams.put("DeviceSoftVersion", "SDK" + android.os.Build.VERSION.SDK_INT);
				myNcDataParams.put("Press", myNcDataPressArray);
				myNcData.put("Params", myNcDataParams);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			mWebSocket.sendTextMessage(myNcData.toString());
		}
	}

	public static void sendAsciiToNcBox(int AsciiCode) throws WebSocketException {
		if (isConnected) {
			JSONObject myNcData = new JSONObject();
			JSONObject myNcDataParams = new JSONObject();
			JSONArray myNcDataPressArray = new JSONArray();

			try {
				myNcDataPressArray.put(AsciiCode);
				// This second Press entry is the only difference from the button message, giving
				// Press [code, true].
				myNcDataPressArray.put(true);
				myNcDataParams.put("Action", "ButtonEvent");
				myNcDataParams.put("Token", "LAN");
				myNcDataParams.put("DeviceModel", android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL);
				myNcDataParams.put("DeviceSoftVersion", "SDK" + android.os.Build.VERSION.SDK_INT);
				myNcDataParams.put("Press", myNcDataPressArray);
				myNcData.put("Params", myNcDataParams);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Log.v(TAG, "send " + myNcData.toString());
			mWebSocket.sendTextMessage(myNcData.toString());
		}
	}

	/**
	 * Sends a CustomEvent named GotoLive whose inner Params array holds just the channel id. The
	 * Params key is used both for the outer wrapper and inside it.
	 */
	public static void zapToNcBox(int channelId) throws WebSocketException {
		Log.v(TAG, "zapToNcBox ");
		if (isConnected) {
			JSONObject myNcData = new JSONObject();
			JSONObject myNcDataParams = new JSONObject();
			JSONArray myNcDataChannelArray = new JSONArray();

			try {
				myNcDataChannelArray.put(channelId);
				myNcDataParams.put("Action", "CustomEvent");
				myNcDataParams.put("Token", "LAN");
				myNcDataParams.put("DeviceModel", android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL);
				myNcDataParams.put("DeviceSoftVersion", "SDK" + android.os.Build.VERSION.SDK_INT);
				myNcDataParams.put("Event", "GotoLive");
				myNcDataParams.put("Params", myNcDataChannelArray);
				myNcData.put("Params", myNcDataParams);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Log.v(TAG, "send " + myNcData.toString());
			mWebSocket.sendTextMessage(myNcData.toString());
		}
	}
}

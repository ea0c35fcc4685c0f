/*
 * Controls an LG television found over UPnP by posting small XML envelopes over HTTP to port 8080
 * on the host named in the device's descriptor URL. connect pairs with a code. A code saved in the
 * "lg" preferences under the device UDN is reused. Otherwise the TV is asked to show a key, the
 * user types it into CodePairingActivity, and a successful hello stores it. After pairing, the
 * channel list is fetched into mChannelList and mPaired becomes true; zapToChannel,
 * sendLGRemoteCode and disconnect all depend on that state. Each network call runs on a new
 * thread, so success callbacks arrive on those threads.
 */
package com.velnemex.telestar.util.zapping.tnt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;
import android.util.Xml;

import com.velnemex.telestar.R;
import com.velnemex.telestar.model.TVChannel;
import com.velnemex.telestar.util.zapping.CodePairingActivity;
import com.velnemex.telestar.util.zapping.RemoteActivity;
import com.velnemex.telestar.util.zapping.ZappingDevice;
import com.velnemex.telestar.util.zapping.ZappingHelper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.model.meta.RemoteDeviceIdentity;
import org.xmlpull.v1.XmlPullParser;

/*
<?xml version="1.0" encoding="utf-8"?>
  <envelope>
     <api type="pairing">
     <name>showKey</name>
  </api>
</envelope>
 */
public class LGZappingDevice extends ZappingDevice {
	private static final String TAG = "LGZappingDevice";

	/**
	 * The wrapped UPnP device: its identity gives the UDN used as the preferences key and the host
	 * for every request, and equals compares on it.
	 */
	private RemoteDevice mDevice;
	private SharedPreferences mSharedPreferences;
	/**
	 * Set true only after a hello succeeds and a channel list was read; isConnected returns it, so
	 * each command method is gated on it.
	 */
	private boolean mPaired;
	/**
	 * Replaced on each successful connect; zapToChannel searches it for a major number equal to
	 * the requested channel's zapCode.
	 */
	private List<LGChannel> mChannelList;
	
	public LGZappingDevice(ZappingHelper helper, RemoteDevice device) {
		super(helper);
		mDevice = device;
		mSharedPreferences = helper.getContext().getSharedPreferences("lg", Context.MODE_PRIVATE);
	}

	@Override
	public String getName() {
		return mDevice.getDetails().getFriendlyName();
	}

	@Override
	public int getIconDrawableId() {
		return R.drawable.pairing_tv_lg;
	}

	@Override
	public boolean isConnected() {
		return mPaired;
	}

	@Override
	public boolean zapToChannel(TVChannel channel) {
		// Returns true whenever paired, even if no listed channel matches, since the request runs
		// asynchronously and is not awaited; e.g. zapCode 5 against majors 1, 2, 3 sends nothing
		// yet returns true.
		if (isConnected()) {
			for (final LGChannel lgc : mChannelList) {
				// Only the first channel whose major equals zapCode is used; break ends the search
				// once its thread has started.
				if (channel.zapCode == lgc.major) {
					Thread t = new Thread() {
						@Override
						public void run() {
							Map<String, String> parameters = new HashMap<String, String>();
							parameters.put("major", ""+lgc.major);
							parameters.put("minor", ""+lgc.minor);
							parameters.put("sourceIndex", ""+lgc.sourceIndex);
							parameters.put("physicalNum", ""+lgc.physicalNum);
							sendLGUDAPCommand("/udap/api/command", "HandleChannelChange", "command", parameters);
						}
					};
					t.start();
					break;
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public void connect(final OnConnectListener listener) {
		if (!isConnected()) {
			mPaired = false;
			// Keyed by the device UDN, so each TV keeps its own code in the "lg" preferences file.
			final String pairingCode = mSharedPreferences.getString(mDevice.getIdentity().getUdn().toString(), null);
			if (pairingCode != null) {
				Thread t = new Thread() {
					@Override
					public void run() {
						Map<String, String> parameters = new HashMap<String, String>();
						parameters.put("value", pairingCode);
						parameters.put("port", "8080");
						if (sendLGUDAPCommand("/udap/api/pairing", "hello", "pairing", parameters) == 0) {
							// Pairing only counts once the channel list is also read; a null list
							// reports failure and leaves mPaired false.
							mChannelList = getLGChannelList();
							if (mChannelList != null) {
								mPaired = true;
								if (listener != null) listener.onConnectionSuccess(LGZappingDevice.this);
							} else {
								if (listener != null) listener.onConnectionFailure(LGZappingDevice.this);
							}
						} else {
							if (listener != null) listener.onConnectionFailure(LGZappingDevice.this);
						}
					}
				};
				t.start();
			} else {
				Thread t = new Thread() {
					@Override
					public void run() {
						// With no saved code the TV is asked to show a key, and the pairing popup
						// opens only if that request got HTTP 200.
						if (sendLGUDAPCommand("/udap/api/pairing", "showKey", "pairing", null) == 0) {
							Intent intent = new Intent(getHelper().getContext(), CodePairingActivity.class);
							// NEW_TASK lets the start succeed when the helper's context is not an
							// Activity.
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.putExtra("EXTRA_LAYOUT_ID", R.layout.activity_popup_lg_pairing);
							// With a null handler, onReceiveResult runs on whichever thread sends
							// the result, so the hello below gets its own thread.
							intent.putExtra("EXTRA_RESULT_RECEIVER", new ResultReceiver(null) {
								@Override
								protected void onReceiveResult(int resultCode, Bundle resultData) {
									if (resultCode == CodePairingActivity.NO_ERROR) {
										final String pairingCode = resultData.getString("RESULT_PAIRING_CODE");
										Thread t = new Thread() {
											@Override
											public void run() {
												Map<String, String> parameters = new HashMap<String, String>();
												parameters.put("value", pairingCode);
												parameters.put("port", "8080");
												if (sendLGUDAPCommand("/udap/api/pairing", "hello", "pairing", parameters) == 0) {
													// The typed code is saved only after hello succeeds
													// with it, so a code the TV rejects is not stored.
													SharedPreferences.Editor editor = mSharedPreferences.edit();
													editor.putString(mDevice.getIdentity().getUdn().toString(), pairingCode);
													editor.commit();
													mChannelList = getLGChannelList();
													if (mChannelList != null) {
														mPaired = true;
														if (listener != null) listener.onConnectionSuccess(LGZappingDevice.this);
													} else {
														if (listener != null) listener.onConnectionFailure(LGZappingDevice.this);
													}
												} else {
													if (listener != null) listener.onConnectionFailure(LGZappingDevice.this);
												}
											}
										};
										t.start();
									} else {
										if (listener != null) listener.onConnectionFailure(LGZappingDevice.this);
									}
								}
							});
							getHelper().getContext().startActivity(intent);
						} else {
							if (listener != null) listener.onConnectionFailure(LGZappingDevice.this);
						}
					}
				};
				t.start();
			}
		} else if (listener != null) {
			listener.onConnectionSuccess(this);
		}
	}

	@Override
	public void disconnect() {
		if (isConnected()) {
			Thread t = new Thread() {
				@Override
				public void run() {
					Map<String, String> parameters = new HashMap<String, String>();
					parameters.put("port", "8080");
					sendLGUDAPCommand("/udap/api/pairing", "byebye", "pairing", parameters);
					// Cleared after the byebye request whatever its result, so the device counts
					// as disconnected once this thread ends.
					mPaired = false;
				}
			};
			t.start();
		}
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof LGZappingDevice)) return false;
		LGZappingDevice other = (LGZappingDevice)o;
		// Two wrappers are equal when they hold equal RemoteDevices.
		return mDevice.equals(other.mDevice);
	}

	@Override
	public void showRemote(Activity parent) {
		Intent intent = new Intent(getHelper().getContext(), RemoteActivity.class);
		// The fragment class travels as a Serializable extra.
		intent.putExtra("EXTRA_FRAGMENT_CLASS", LGRemoteFragment.class);
		// Without a parent Activity the helper's context starts it, which needs
		// FLAG_ACTIVITY_NEW_TASK.
		if (parent == null) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getHelper().getContext().startActivity(intent);
		} else {
			parent.startActivity(intent);
		}
	}

	public void sendLGRemoteCode(final int keyCode) {
		// Presses are dropped silently while unpaired; otherwise each press starts its own thread,
		// so two quick presses may reach the TV in either order.
		if (isConnected()) {
			Thread t = new Thread() {
				@Override
				public void run() {
					Map<String, String> parameters = new HashMap<String, String>();
					parameters.put("value", "" + keyCode);
					sendLGUDAPCommand("/udap/api/command", "HandleKeyInput", "command", parameters);
				}
			};
			t.start();
		}
	}


	/**
	 * Simple Object to store LG channel info
	 */
	private static class LGChannel {
		/**
		 * Fields mirror the same-named child elements of each data element in the channel_list
		 * reply; int fields stay 0 when their element is absent.
		 */
		String chtype;
		int    sourceIndex;
		int    physicalNum;
		int    major;
		int    displayMajor;
		int    minor;
		int    displayMinor;
		String chname;

		public String toString() {
			return "LGChannel {chname:"+chname+", minor:"+minor+", major:"+major+"}";
		}
	}

	/**
	 * To send Pairing/Command code to LG API
	 * @return 0 on success, -1 on failure
	 */
	private int sendLGUDAPCommand(String urlStr, String action, String actionType, Map<String, String> parameters) {
		// Only parameter names are logged, the pairing code must not end up in the log
		Log.v(TAG, "sendLGUDAPCommand("+urlStr+", "+action+", "+actionType+", "+(parameters != null ? parameters.keySet() : null)+")");
		// Builds the api element with type and name, then one element per parameter named by its
		// key and holding its value, in HashMap order. Example: command HandleKeyInput with value
		// 24 gives <api type="command"><name>HandleKeyInput</name><value>24</value></api> inside
		// envelope.
		String body = new String();
		body = body + "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
		body = body + "<envelope>";
		body = body + String.format("<api type=\"%s\">", actionType);
		body = body + String.format("<name>%s</name>", action);
		if (parameters != null) {
			for (Map.Entry<String, String> entry : parameters.entrySet()) {
				body = body + String.format("<%s>%s</%s>", entry.getKey(), entry.getValue(), entry.getKey());
			}
		}
		body = body + "</api>";
		body = body + "</envelope>";
		// Pairing bodies are not logged because they carry the pairing code in the value element.
		if (!"pairing".equals(actionType)) {
			Log.v(TAG, "    body: "+body);
		}
		try {
			// Only the host of the UPnP descriptor URL is reused; the port is always 8080 whatever
			// port the descriptor uses.
			URL url = new URL("http://"+mDevice.getIdentity().getDescriptorURL().getHost()+":8080"+urlStr);
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			conn.setDoOutput(true);
			//Add the following header elements
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Length", Integer.toString(body.length()));
			conn.setRequestProperty("Content-Type","text/xml; charset=utf-8");
			conn.setRequestProperty("Accept","");
			conn.setRequestProperty("Accept-Language", "");
			conn.setRequestProperty("Accept-Encoding", "");
			conn.setRequestProperty("User-Agent", "UDAP/2.0");
			conn.setUseCaches(false);
			//Post the data
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes());
			out.close();
			Log.v(TAG, "    conn: "+conn);
			// getResponseCode completes the exchange; only 200 counts as success, and any other
			// status or any exception gives -1.
			int statusCode = conn.getResponseCode();
			Log.v(TAG, "    response code: "+statusCode);
			if (statusCode == HttpURLConnection.HTTP_OK) {
				InputStream in = conn.getInputStream();
				// The reply body is read only for logging; its content does not affect the return
				// value.
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"), 8);
				StringBuilder myStringBuilder = new StringBuilder();
				String data;
				try {
					while((data = reader.readLine())!= null){
						myStringBuilder.append(data + "\n");
					}
				} finally {
					reader.close();
					conn.disconnect();
				}
				Log.v(TAG, "    response: "+myStringBuilder.toString());
				Log.v(TAG, "    return 0");
				return 0;
			}
			Log.v(TAG, "    return -1");
			return -1;
		} catch (Exception e) {
			e.printStackTrace();
			Log.v(TAG, "    return -1");
			return -1;
		}
	}

	/**
	 * To get device LG channel list
	 * @return the channel list
	 */
	private ArrayList<LGChannel> getLGChannelList() {
		// Stays null unless the server answers 200, which connect treats as a failed pairing.
		ArrayList<LGChannel> list = null;
		try {
			URL url = new URL("http://"+mDevice.getIdentity().getDescriptorURL().getHost()+":8080/udap/api/data?target=channel_list");
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			Log.v(TAG, "    conn: "+conn);
			int statusCode = conn.getResponseCode();
			Log.v(TAG, "    response code: "+statusCode);
			if (statusCode == HttpURLConnection.HTTP_OK) {
				list = new ArrayList<LGChannel>();
				InputStream in = conn.getInputStream();
				boolean done = false;
				int eventType;
				XmlPullParser parser = Xml.newPullParser();
				try {
					parser.setInput(in, "UTF-8");
					eventType = parser.getEventType();
					LGChannel channel = null;
					// A data start tag opens a new LGChannel and its end tag appends it; child
					// tags are read only while one is open. nextText leaves the parser on the
					// child's end tag, which the END_TAG case skips. Example:
					// <data><major>5</major><chname>X</chname></data> gives one channel with major
					// 5.
					while (eventType != XmlPullParser.END_DOCUMENT && !done) {
						switch (eventType) {
						case XmlPullParser.START_DOCUMENT:
							Log.v(TAG, "START_DOCUMENT");
							break;
						case XmlPullParser.END_DOCUMENT:
							Log.v(TAG, "END_DOCUMENT");
							break;
						case XmlPullParser.START_TAG:
							String startTagName = parser.getName();
							Log.v(TAG, "START_TAG: " + startTagName+" ("+channel+")");
							if (channel == null) {
								if (startTagName.equalsIgnoreCase("data")) {
									channel = new LGChannel();
								}
							} else {
								if (startTagName.equalsIgnoreCase("chtype")) {
									channel.chtype = parser.nextText();
								} else if (startTagName.equalsIgnoreCase("sourceIndex")) {
									channel.sourceIndex = Integer.parseInt(parser.nextText());
								} else if (startTagName.equalsIgnoreCase("physicalNum")) {
									channel.physicalNum = Integer.parseInt(parser.nextText());
								} else if (startTagName.equalsIgnoreCase("major")) {
									channel.major = Integer.parseInt(parser.nextText());
								} else if (startTagName.equalsIgnoreCase("displayMajor")) {
									channel.displayMajor = Integer.parseInt(parser.nextText());
								} else if (startTagName.equalsIgnoreCase("minor")) {
									channel.minor = Integer.parseInt(parser.nextText());
								} else if (startTagName.equalsIgnoreCase("displayMinor")) {
									channel.displayMinor = Integer.parseInt(parser.nextText());
								} else if (startTagName.equalsIgnoreCase("chname")) {
									channel.chname = parser.nextText();
								}
							}
							break;
						case XmlPullParser.END_TAG:
							String endTagName = parser.getName();
							Log.v(TAG, "END_TAG: " + endTagName);
							if (channel != null) {
								if (endTagName.equalsIgnoreCase("data")) {
									list.add(channel);
									channel = null;
								}
							}
							break;
						}
						eventType = parser.next();
					}
					Log.v(TAG, "done");
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Connection errors discard any list so the caller sees null.
			list = null;
		}
		Log.v(TAG, "list = "+list);
		return list;
	}
}

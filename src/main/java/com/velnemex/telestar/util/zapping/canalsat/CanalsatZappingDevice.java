/*
 * Wraps a UPnP set-top box as a zapping device that can change channel and send remote keys. The
 * constructor looks up the box's services once. connect() then chains asynchronous actions: it
 * checks whether the token saved for this device's UDN is still registered; if not, it requests
 * pairing, opens a code entry screen and registers with the entered code. It then fetches the
 * channel list id and the mapping from channel number to locator. Only when both succeed does it
 * save the token, set the connected flag and notify the listener, so zapToChannel and
 * sendCanalsatRemoteCode do nothing before that. Every action runs through the helper's
 * executeActionCallback and reports back through the private Callback interface.
 */
package com.velnemex.telestar.util.zapping.canalsat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;
import android.util.SparseArray;
import android.util.Xml;

import com.velnemex.telestar.R;
import com.velnemex.telestar.model.TVChannel;
import com.velnemex.telestar.util.zapping.CodePairingActivity;
import com.velnemex.telestar.util.zapping.RemoteActivity;
import com.velnemex.telestar.util.zapping.UpnpZappingHelper;
import com.velnemex.telestar.util.zapping.ZappingDevice;
import com.velnemex.telestar.util.zapping.ZappingHelper;

import java.io.StringReader;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionArgumentValue;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.model.meta.RemoteDeviceIdentity;
import org.teleal.cling.model.meta.RemoteService;
import org.teleal.cling.model.types.ServiceType;
import org.xmlpull.v1.XmlPullParser;

public class CanalsatZappingDevice extends ZappingDevice {

	private static final String TAG = "CanalsatZappingDevice";

	/**
	 * Underlying Cling device; it supplies the friendly name, the UDN used as the preference key,
	 * and the identity used by equals.
	 */
	private RemoteDevice mDevice;

	/**
	 * Service handles are looked up once in the constructor and reused for every action built from
	 * them.
	 */
	private RemoteService mRegistrationService;
	private RemoteService mRemoteControlService;
	private RemoteService mVolumeService;
	private RemoteService mChannelListService;
	private RemoteService mChannelService;
	private RemoteService mChannelSelectionService;
	private RemoteService mSTBStateListService;
	private RemoteService mEditorialDataListService;

	/**
	 * Private preference file holding one entry per box: the key is the device UDN string and the
	 * value is the pairing token that last completed a connection.
	 */
	private SharedPreferences mSharedPreferences;

	/**
	 * Set to true only at the very end of finishConnection, and cleared by disconnect.
	 */
	private boolean mIsConnected;
	/**
	 * UUID that passed registration; it is sent as the "uuid" input of every later action.
	 */
	private String mPairingToken;
	/**
	 * Id returned by GetChannelListInfo; it is needed as input both for fetching the mapping and
	 * for SetSelectedChannel.
	 */
	private String mChannelListId;

	/**
	 * Keyed by channel number (matched against TVChannel.zapCode), with the box's locator string
	 * as the value; each successful connection replaces it as a whole.
	 */
	private SparseArray<String> mChannelMappings;

	public CanalsatZappingDevice(ZappingHelper zappingHelper, RemoteDevice canalsatDevice) {
		super(zappingHelper);
		mDevice = canalsatDevice;

		mSharedPreferences = zappingHelper.getContext().getSharedPreferences("canalsat", Context.MODE_PRIVATE);

		// Each service is found by its domain and type name, and the result is logged below so the
		// services the box offers can be checked.
		mRegistrationService = mDevice.findService(new ServiceType("schemas-nds-com", "Registration"));
		mRemoteControlService = mDevice.findService(new ServiceType("schemas-nds-com", "Remote-Control"));
		mVolumeService = mDevice.findService(new ServiceType("schemas-nds-com", "Volume"));
		mChannelListService = mDevice.findService(new ServiceType("schemas-nds-com", "Channel-List"));
		mChannelService = mDevice.findService(new ServiceType("schemas-nds-com", "Channel"));
		mChannelSelectionService = mDevice.findService(new ServiceType("schemas-nds-com", "Channel-Selection"));
		mSTBStateListService = mDevice.findService(new ServiceType("schemas-nds-com", "STB-State"));
		mEditorialDataListService = mDevice.findService(new ServiceType("schemas-nds-com", "Editorial-Data"));

		Log.d(TAG, "CanalsatZappingDevice: mRegistrationService = " + mRegistrationService);
		Log.d(TAG, "CanalsatZappingDevice: mRemoteControlService = " + mRemoteControlService);
		Log.d(TAG, "CanalsatZappingDevice: mVolumeService = " + mVolumeService);
		Log.d(TAG, "CanalsatZappingDevice: mChannelListService = " + mChannelListService);
		Log.d(TAG, "CanalsatZappingDevice: mChannelService = " + mChannelService);
		Log.d(TAG, "CanalsatZappingDevice: mChannelSelectionService = " + mChannelSelectionService);
		Log.d(TAG, "CanalsatZappingDevice: mSTBStateListService = " + mSTBStateListService);
		Log.d(TAG, "CanalsatZappingDevice: mEditorialDataListService = " + mEditorialDataListService);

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
		return mIsConnected;
	}

	@Override
	public boolean zapToChannel(TVChannel channel) {
		// The token and mapping are only filled in after a full connection, so the guard keeps
		// them from being read before then.
		if (isConnected()) {
			// For example, zapCode 4 only finds a locator if the box's channel list contained an
			// entry whose number was 4.
			String locator = mChannelMappings.get(channel.zapCode);
			if (locator != null) {
				// The result callback is empty, so true below means the request was sent, not that
				// the box confirmed the change.
				setSelectedChannel(mPairingToken, mChannelListId, locator, channel.zapCode, new Callback<Boolean>() {
					@Override
					public void call(Boolean result) {
					}
				});
				return true;
			}
		}
		// Returns false when not connected, or when the box's list has no entry for this channel
		// number.
		return false;
	}

	@Override
	public void connect(final OnConnectListener listener) {
		// When already connected, nothing happens and the listener is not called.
		if (!isConnected()) {
			// This is null when this box has never completed a connection; it is still passed to
			// the registration check, and a negative answer leads to pairing.
			final String savedUUID = mSharedPreferences.getString(mDevice.getIdentity().getUdn().toString(), null);
			verifyRegistredSmartPhone(savedUUID, new Callback<Boolean>() {
				@Override
				public void call(Boolean registered) {
					if (registered) {
						finishConnection(listener, savedUUID);
					} else {
						// Not registered yet: request pairing, then ask the user for the code shown by the box
						final String newUUID = getCanalsatApplicationUUID();
						requestPairing(newUUID, new Callback<Boolean>() {
							@Override
							public void call(Boolean success) {
								if (!success) {
									Log.d("CanalsatZappingDevice", "CanalsatZappingDevice:connect(): request pairing, error");
									if (listener != null) {
										listener.onConnectionFailure(CanalsatZappingDevice.this);
									}
								} else {
									// NEW_TASK is required because the activity is started from
									// the helper's context rather than from an Activity.
									Intent intent = new Intent(getHelper().getContext(), CodePairingActivity.class);
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									intent.putExtra("EXTRA_LAYOUT_ID", R.layout.activity_popup_canalsat_pairing);
									// With a null handler, onReceiveResult is not posted to a
									// looper; it runs on the thread that delivers the result.
									intent.putExtra("EXTRA_RESULT_RECEIVER", new ResultReceiver(null) {
										@Override
										protected void onReceiveResult(int resultCode, Bundle resultData) {
											if (resultCode != CodePairingActivity.NO_ERROR) {
												Log.d("CanalsatZappingDevice", "CanalsatZappingDevice:connect(): code input error");
												if (listener != null) {
													listener.onConnectionFailure(CanalsatZappingDevice.this);
												}
											} else {
												// The code the user typed is sent as the pairingData
												// input of RegisterSmartPhone.
												String pairingCode = resultData.getString("RESULT_PAIRING_CODE");
												registerSmartPhone(newUUID, pairingCode, new Callback<Boolean>() {
													@Override
													public void call(Boolean success) {
														if (!success) {
															Log.d("CanalsatZappingDevice", "CanalsatZappingDevice:connect(): registering failed");
															if (listener != null) {
																listener.onConnectionFailure(CanalsatZappingDevice.this);
															}
														} else {
															// The new UUID is passed on so that finishConnection
															// stores it as the token for this UDN.
															finishConnection(listener, newUUID);
														}
													}
												});
											}
										}
									});
									getHelper().getContext().startActivity(intent);
								}
							}
						});
					}
				}
			});
		}
	}

	/**
	 * Second connection stage. The list id must be fetched first because it is an input to the
	 * detail request. On any failure the listener gets onConnectionFailure and the token, mapping
	 * and flag keep their old values, although mChannelListId may already have been overwritten.
	 */
	private void finishConnection(final OnConnectListener listener, final String uuid) {
		getChannelListId(uuid, new Callback<String>() {
			@Override
			public void call(String channelListId) {
				if (channelListId == null) {
					Log.d("CanalsatZappingDevice", "CanalsatZappingDevice:connect(): getChanneldListId, error");
					if (listener != null) {
						listener.onConnectionFailure(CanalsatZappingDevice.this);
					}
				} else {
					mChannelListId = channelListId;
					getChannelMappings(uuid, mChannelListId, new Callback<SparseArray<String>>() {
						@Override
						public void call(SparseArray<String> result) {
							if (result == null) {
								Log.d("CanalsatZappingDevice", "CanalsatZappingDevice:connect(): getChannelMappings, error");
								if (listener != null) {
									listener.onConnectionFailure(CanalsatZappingDevice.this);
								}
							} else {
								mPairingToken = uuid;
								mChannelMappings = result;
								// The token is saved under the device UDN so a later connect can
								// skip pairing if the box still reports it as registered; commit
								// writes synchronously.
								SharedPreferences.Editor edit = mSharedPreferences.edit();
								edit.putString(mDevice.getIdentity().getUdn().toString(), mPairingToken);
								edit.commit();

								Log.d("CanalsatZappingDevice", "CanalsatZappingDevice:connect(): connected with uuid \"" + uuid + "\"");
								mIsConnected = true;
								if (listener != null) {
									listener.onConnectionSuccess(CanalsatZappingDevice.this);
								}
							}
						}
					});
				}
			}
		});
	}

	@Override
	public void disconnect() {
		Log.d("CanalsatZappingDevice", "CanalsatZappingDevice:disconnect()");
		// Only the flag is cleared; the token, mapping and saved preference stay, so the next
		// connect first re-verifies the stored token.
		mIsConnected = false;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof CanalsatZappingDevice)) {
			return false;
		}
		CanalsatZappingDevice other = (CanalsatZappingDevice) o;
		// Two wrappers are equal when they wrap equal Cling devices, whatever their connection
		// state.
		return mDevice.equals(other.mDevice);
	}

	@Override
	public void showRemote(Activity activity) {
		Intent intent = new Intent(getHelper().getContext(), RemoteActivity.class);
		// The fragment class is passed as a Serializable extra so RemoteActivity knows which
		// remote layout to host.
		intent.putExtra("EXTRA_FRAGMENT_CLASS", CanalsatRemoteFragment.class);
		// Without a calling activity the intent is started from the context, which needs NEW_TASK.
		if (activity == null) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getHelper().getContext().startActivity(intent);
		} else {
			activity.startActivity(intent);
		}
	}

	/**
	 * Sends one key press through the SendKey action, using the stored token. It is ignored when
	 * not connected, and both success and failure are discarded.
	 */
	public void sendCanalsatRemoteCode(int keyCode) {
		if (isConnected()) {
			ActionInvocation actionInvocation = new ActionInvocation(mRemoteControlService.getAction("SendKey"));
			actionInvocation.setInput("uuid", mPairingToken);
			actionInvocation.setInput("key", keyCode);
			ActionCallback callback = new ActionCallback(actionInvocation) {

				@Override
				public void success(ActionInvocation actionInvocation) {
				}

				@Override
				public void failure(ActionInvocation actionInvocation, UpnpResponse upnpResponse, String defaultMsg) {
				}
			};
			((UpnpZappingHelper) getHelper()).executeActionCallback(callback);
		}
	}

	/******************************/
	/***** Canalsat proxy API *****/
	/******************************/

	private String getCanalsatApplicationUUID() {
		return "uuid:00000000-0000-0000-0000-000000000000";
	}

	/**
	 * Reports true only when the executionStatus output reads "0". A transport or UPnP failure
	 * also reports false, so connect treats an unreachable check the same as "not registered" and
	 * starts pairing.
	 */
	private void verifyRegistredSmartPhone(String uuid, final Callback<Boolean> callback) {
		ActionInvocation actionInvocation = new ActionInvocation(mRegistrationService.getAction("IsRegisteredSmartPhone"));
		actionInvocation.setInput("uuid", uuid);
		ActionCallback callbackam = new ActionCallback(actionInvocation) {
			@Override
			public void success(ActionInvocation actionInvocation) {
				ActionArgumentValue statusArgument = actionInvocation.getOutput("executionStatus");
				callback.call(statusArgument.toString().equals("0"));
			}

			@Override
			public void failure(ActionInvocation actionInvocation, UpnpResponse resp, String defaultMsg) {
				Log.v(TAG, "verifyRegistredSmartPhone:failure(" + actionInvocation + ", " + resp + ", " + defaultMsg + ")");
				Log.v(TAG, "verifyRegistredSmartPhone:failure, input = " + actionInvocation.getInputMap());
				Log.v(TAG, "verifyRegistredSmartPhone:failure, output = " + actionInvocation.getOutputMap());
				callback.call(false);
			}
		};
		((UpnpZappingHelper) getHelper()).executeActionCallback(callbackam);
	}

	/**
	 * Asks the box to start pairing for the given UUID. True requires executionStatus "0"; any
	 * failure reports false, which makes connect fail before the code screen opens.
	 */
	private void requestPairing(String uuid, final Callback<Boolean> callback) {
		ActionInvocation actionInvocation = new ActionInvocation(mRegistrationService.getAction("RequestPairing"));
		actionInvocation.setInput("uuid", uuid);
		ActionCallback callbackam = new ActionCallback(actionInvocation) {
			@Override
			public void success(ActionInvocation actionInvocation) {
				ActionArgumentValue statusArgument = actionInvocation.getOutput("executionStatus");
				callback.call(statusArgument.toString().equals("0"));
			}

			@Override
			public void failure(ActionInvocation actionInvocation, UpnpResponse resp, String defaultMsg) {
				Log.v(TAG, "requestPairing:failure(" + actionInvocation + ", " + resp + ", " + defaultMsg + ")");
				Log.v(TAG, "requestPairing:failure, input = " + actionInvocation.getInputMap());
				Log.v(TAG, "requestPairing:failure, output = " + actionInvocation.getOutputMap());
				callback.call(false);
			}
		};
		((UpnpZappingHelper) getHelper()).executeActionCallback(callbackam);
	}

	/**
	 * Completes pairing by sending the UUID together with the user-entered code. As with the other
	 * status actions, only executionStatus "0" counts as success.
	 */
	private void registerSmartPhone(String uuid, String pairingCode, final Callback<Boolean> callback) {
		ActionInvocation actionInvocation = new ActionInvocation(mRegistrationService.getAction("RegisterSmartPhone"));
		actionInvocation.setInput("uuid", uuid);
		actionInvocation.setInput("pairingData", pairingCode);
		ActionCallback callbackam = new ActionCallback(actionInvocation) {
			@Override
			public void success(ActionInvocation actionInvocation) {
				ActionArgumentValue statusArgument = actionInvocation.getOutput("executionStatus");
				callback.call(statusArgument.toString().equals("0"));
			}

			@Override
			public void failure(ActionInvocation actionInvocation, UpnpResponse resp, String defaultMsg) {
				Log.v(TAG, "registerSmartPhone:failure(" + actionInvocation + ", " + resp + ", " + defaultMsg + ")");
				Log.v(TAG, "registerSmartPhone:failure, input = " + actionInvocation.getInputMap());
				Log.v(TAG, "registerSmartPhone:failure, output = " + actionInvocation.getOutputMap());
				callback.call(false);
			}
		};
		((UpnpZappingHelper) getHelper()).executeActionCallback(callbackam);
	}

	/**
	 * Reads the channel list id from the XML in the info output. The trimmed text of any
	 * channelListId element (matched case-insensitively) is kept, and a later one overwrites an
	 * earlier one. For example, "<info><channelListId> 12 </channelListId></info>" yields "12". No
	 * such element, a non-zero status, a parse error or a failure all yield null, which
	 * finishConnection treats as a failed connection.
	 */
	private void getChannelListId(String uuid, final Callback<String> callback) {
		ActionInvocation actionInvocation = new ActionInvocation(mChannelListService.getAction("GetChannelListInfo"));
		actionInvocation.setInput("uuid", uuid);
		ActionCallback callbackam = new ActionCallback(actionInvocation) {
			@Override
			public void success(ActionInvocation actionInvocation) {
				ActionArgumentValue statusArgument = actionInvocation.getOutput("executionStatus");
				ActionArgumentValue channelsXmlArgument = actionInvocation.getOutput("channnelListInfo");
				if (statusArgument.toString().equals("0")) {
					XmlPullParser parser = Xml.newPullParser();
					try {
						// The output value is cast to String; any exception here or during parsing
						// is caught below and turns into a null result.
						parser.setInput(new StringReader((String) channelsXmlArgument.getValue()));
						int eventType = parser.getEventType();
						String channelListId = null;
						boolean done = false;
						while (eventType != XmlPullParser.END_DOCUMENT && !done) {
							switch (eventType) {
							case XmlPullParser.START_TAG:
								String name = parser.getName();
								if (name.equalsIgnoreCase("channelListId")) {
									// nextText leaves the parser on the matching END_TAG, and the
									// next() call below moves past it.
									channelListId = parser.nextText().trim();
								}
								break;
							case XmlPullParser.END_TAG:
								name = parser.getName();
								break;
							}
							eventType = parser.next();
						}
						Log.d(TAG, "getChannelListId: done, code=" + channelListId);
						callback.call(channelListId);
					} catch (Exception e) {
						e.printStackTrace();
						Log.d(TAG, "getChannelListId: error " + e.toString());
						callback.call(null);
					}
				} else {
					callback.call(null);
				}
			}

			@Override
			public void failure(ActionInvocation actionInvocation, UpnpResponse resp, String defaultMsg) {
				Log.v(TAG, "getChannelListId:failure(" + actionInvocation + ", " + resp + ", " + defaultMsg + ")");
				Log.v(TAG, "getChannelListId:failure, input = " + actionInvocation.getInputMap());
				Log.v(TAG, "getChannelListId:failure, output = " + actionInvocation.getOutputMap());
				callback.call(null);
			}
		};
		((UpnpZappingHelper) getHelper()).executeActionCallback(callbackam);
	}

	/**
	 * Builds the number-to-locator map from the detail XML. The number and locator text are
	 * remembered and stored when the entry end tag is reached. For example,
	 * "<entry><number>4</number><locator>L</locator></entry>" adds 4 -> "L". Neither value is
	 * reset between entries, so an entry lacking one of them reuses the previous value, and the
	 * number starts at -1. A non-numeric number throws, which makes the whole result null.
	 */
	private void getChannelMappings(String uuid, String channelListId, final Callback<SparseArray<String>> callback) {
		ActionInvocation actionInvocation = new ActionInvocation(mChannelListService.getAction("GetChannelListDetail"));
		actionInvocation.setInput("uuid", uuid);
		actionInvocation.setInput("channelListId", channelListId);
		ActionCallback callbackam = new ActionCallback(actionInvocation) {
			@Override
			public void success(ActionInvocation actionInvocation) {
				ActionArgumentValue statusArgument = actionInvocation.getOutput("executionStatus");
				ActionArgumentValue channelsXmlArgument = actionInvocation.getOutput("channelListDetail");
				if (statusArgument.toString().equals("0")) {
					XmlPullParser parser = Xml.newPullParser();
					try {
						parser.setInput(new StringReader((String) channelsXmlArgument.getValue()));
						int eventType = parser.getEventType();
						String key = null;
						int number = -1;
						// Maps channel number to the box's channel locator
						SparseArray<String> mapping = new SparseArray<String>();
						boolean done = false;
						while (eventType != XmlPullParser.END_DOCUMENT && !done) {
							switch (eventType) {
							case XmlPullParser.START_TAG:
								String name = parser.getName();
								if (name.equalsIgnoreCase("number")) {
									number = Integer.parseInt(parser.nextText().trim());
									break;
								} else if (name.equalsIgnoreCase("locator")) {
									key = parser.nextText().trim();
								}
								break;
							case XmlPullParser.END_TAG:
								name = parser.getName();
								if (name.equalsIgnoreCase("entry")) {
									// SparseArray.put replaces any earlier locator for the same
									// number, so for duplicates the last entry wins.
									mapping.put(number, key);
								}
								break;
							}
							eventType = parser.next();
						}
						Log.d(TAG, "getChannelMappings: done");
						callback.call(mapping);
					} catch (Exception e) {
						e.printStackTrace();
						Log.d(TAG, "getChannelMappings: error " + e.toString());
						callback.call(null);
					}
				} else {
					callback.call(null);
				}
			}

			@Override
			public void failure(ActionInvocation actionInvocation, UpnpResponse resp, String defaultMsg) {
				Log.v(TAG, "getChannelListId:failure(" + actionInvocation + ", " + resp + ", " + defaultMsg + ")");
				Log.v(TAG, "getChannelMappings:failure, input = " + actionInvocation.getInputMap());
				Log.v(TAG, "getChannelMappings:failure, output = " + actionInvocation.getOutputMap());
				callback.call(null);
			}
		};
		((UpnpZappingHelper) getHelper()).executeActionCallback(callbackam);
	}

	/**
	 * Sends both the locator and the channel number for the stored list id. The callback gets true
	 * only for executionStatus "0", and false for any failure.
	 */
	private void setSelectedChannel(String uuid, String channelListId, String locator, int channelNumber, final Callback<Boolean> callback) {
		ActionInvocation actionInvocation = new ActionInvocation(mChannelSelectionService.getAction("SetSelectedChannel"));
		actionInvocation.setInput("uuid", uuid);
		actionInvocation.setInput("channelListId", channelListId);
		actionInvocation.setInput("locator", locator);
		actionInvocation.setInput("channelNumber", channelNumber);
		ActionCallback callbackam = new ActionCallback(actionInvocation) {
			@Override
			public void success(ActionInvocation actionInvocation) {
				ActionArgumentValue statusArgument = actionInvocation.getOutput("executionStatus");
				callback.call(statusArgument.toString().equals("0"));
			}

			@Override
			public void failure(ActionInvocation actionInvocation, UpnpResponse resp, String defaultMsg) {
				callback.call(false);
			}
		};
		((UpnpZappingHelper) getHelper()).executeActionCallback(callbackam);
	}

	/**
	 * One-shot continuation used by every proxy method; null or false is how each one signals
	 * failure to the caller.
	 */
	private interface Callback<T> {

		public void call(T result);

	}

}

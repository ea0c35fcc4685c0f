/*
 * Picks out the set-top boxes handled by this package among the UPnP devices found: addDevice
 * wraps a device only when its type string matches and the app config enables this remote, and
 * returns null otherwise.
 */
package com.velnemex.telestar.util.zapping.canalsat;

import android.content.Context;
import android.content.ServiceConnection;
import android.util.Log;

import com.velnemex.telestar.model.TVAppConfig;
import com.velnemex.telestar.util.zapping.UpnpZappingHelper;
import com.velnemex.telestar.util.zapping.ZappingDevice;

import org.teleal.cling.model.meta.RemoteDevice;

public class CanalsatZappingHelper extends UpnpZappingHelper implements ServiceConnection {

	private static final String TAG = "CanalsatZappingHelper";

	public CanalsatZappingHelper(Context context) {
		super(context);
	}

	@Override
	public ZappingDevice addDevice(RemoteDevice device) {
		ZappingDevice canalsatDevice = null;
		// Compares the full device type URN as a string, so a device reporting any other type
		// string is not wrapped.
		if (device.getType().toString().equals("urn:nds-com:device:STBUPNP:1") && TVAppConfig.getInstance().isCanalsatRemoteActive()) {
			Log.d(TAG, "Canalsat box found!!");
			canalsatDevice = new CanalsatZappingDevice(this, device);
		}
		return canalsatDevice;
	}
}

/*
 * Turns UPnP-discovered devices into Orange zapping devices when the Orange remote is enabled in
 * the app config and the device exposes the Orange remote-control service.
 */
package com.velnemex.telestar.util.zapping.orange;

import android.content.Context;
import android.content.ServiceConnection;
import android.util.Log;

import com.velnemex.telestar.model.TVAppConfig;
import com.velnemex.telestar.util.zapping.UpnpZappingHelper;
import com.velnemex.telestar.util.zapping.ZappingDevice;

import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.model.meta.RemoteService;

public class OrangeZappingHelper extends UpnpZappingHelper implements ServiceConnection {
	private static final String TAG = "CanalsatZappingHelper";

	public OrangeZappingHelper(Context context) {
		super(context);
	}

	@Override
	public ZappingDevice addDevice(RemoteDevice device) {
		ZappingDevice ret = null;
		RemoteService[] services = device.getServices();

		// Returns null when the device has no services, the feature is off, or no service id
		// contains X_OrangeSTBRemoteControl. The loop stops at the first match, so one device
		// yields at most one wrapper.
		if (services != null && TVAppConfig.getInstance().isOrangeRemoteActive()) {
			for (RemoteService service : services) {
				Log.d(TAG, "service found: " + service.toString());
				if (service.getServiceId().getId().contains("X_OrangeSTBRemoteControl")) {
					Log.d(TAG, "device found!!");
					ret = new OrangeZappingDevice(this, device);
					break;
				}
			}
		}

		return ret;
	}

	@Override
	public boolean allowsLiveRecording() {
		return true;
	}

}

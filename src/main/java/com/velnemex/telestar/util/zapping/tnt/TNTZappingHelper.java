package com.velnemex.telestar.util.zapping.tnt;

import android.content.Context;
import android.content.ServiceConnection;
import android.util.Log;

import com.velnemex.telestar.model.TVAppConfig;
import com.velnemex.telestar.util.zapping.UpnpZappingHelper;
import com.velnemex.telestar.util.zapping.ZappingDevice;

import org.teleal.cling.model.meta.RemoteDevice;

/**
 * Lists the TVs of the "tnt" lineup. Only LG TVs are handled; they are driven over UDAP by
 * LGZappingDevice.
 */
public class TNTZappingHelper extends UpnpZappingHelper implements ServiceConnection {

	private static final String TAG = "TNTZappingHelper";

	public TNTZappingHelper(Context context) {
		super(context);
	}

	@Override
	public ZappingDevice addDevice(RemoteDevice device) {
		ZappingDevice lgDevice = null;
		// An LG TV is a device whose description names a manufacturer starting with "LG
		// Electronics"; the LG remote must also be enabled in the app config.
		String manufacturer = device.getDetails().getManufacturerDetails().getManufacturer();
		if (manufacturer != null && manufacturer.startsWith("LG Electronics") && TVAppConfig.getInstance().isLGRemoteActive()) {
			Log.d(TAG, "LG TV found");
			lgDevice = new LGZappingDevice(this, device);
		}
		return lgDevice;
	}
}

/*
 * Base for zapping helpers that find devices over UPnP through the Cling Android service. activate
 * binds the service; once connected, devices already in its registry are replayed through the
 * registry listener, the listener is added for later changes, and a search starts. Each added
 * RemoteDevice goes to the subclass's addDevice, and a non-null result is stored in mDevicesMap
 * and appended to the helper's device list. Removal undoes both and clears the active device when
 * it is the one removed.
 */
package com.velnemex.telestar.util.zapping;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.teleal.cling.android.AndroidUpnpService;
import org.teleal.cling.android.AndroidUpnpServiceImpl;
import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.registry.DefaultRegistryListener;
import org.teleal.cling.registry.Registry;

public abstract class UpnpZappingHelper extends ZappingHelper implements ServiceConnection {

	private static final String TAG = "UpnpZappingHelper";

	/**
	 * Set on first connection and cleared by deactivate or service loss; executeActionCallback
	 * uses it.
	 */
	protected AndroidUpnpService mUpnpService;

	private DefaultRegistryListener mRegistryListener = new DefaultRegistryListener() {

		@Override
		public void deviceAdded(Registry registry, Device device) {
			super.deviceAdded(registry, device);

			Log.d(TAG, "deviceAdded(" + registry + ", " + device + ")");

			// Only remote devices are handled; other registry devices are ignored.
			if (device instanceof RemoteDevice) {
				RemoteDevice remoteDevice = (RemoteDevice) device;

				Log.v(
					TAG,
					String.format(
						"[%s] %s : \"%s\" %s [%s]",
						remoteDevice.getIdentity().getDescriptorURL().getHost(),
						remoteDevice.getDetails().getManufacturerDetails().getManufacturer(),
						remoteDevice.getDetails().getFriendlyName(),
						device.getType().toString(), device.getIdentity().getUdn().toString()));

				// The subclass returns null for devices it does not handle.
				ZappingDevice newDevice = addDevice(remoteDevice);

				// Skips a device already mapped, so a repeated report doesn't duplicate it in the
				// list.
				if (newDevice != null && !mDevicesMap.containsKey(remoteDevice)) {
					mDevicesMap.put(remoteDevice, newDevice);
					// A new list copy is passed to setDevices; the current list is not changed in
					// place.
					ArrayList<ZappingDevice> all = new ArrayList<ZappingDevice>(getDevices());
					all.add(newDevice);
					setDevices(all);
				}
			}
		}

		@Override
		public void deviceRemoved(Registry registry, Device device) {
			super.deviceRemoved(registry, device);

			Log.d(TAG, "deviceRemoved(" + registry + ", " + device + ")");

			// Devices that were never mapped have no entry and are ignored.
			ZappingDevice deviceToRemove = mDevicesMap.get(device);
			if (deviceToRemove != null) {
				// The active device is cleared with no activation listener before the wrapper
				// leaves the list.
				if (deviceToRemove.equals(getActiveDevice())) {
					setActiveDevice(null, null);
				}

				mDevicesMap.remove(device);
				ArrayList<ZappingDevice> all = new ArrayList<ZappingDevice>(getDevices());
				all.remove(deviceToRemove);
				setDevices(all);
			}
		}
	};

	/**
	 * Keys are registry devices, values the wrappers built by addDevice.
	 */
	protected HashMap<RemoteDevice, ZappingDevice> mDevicesMap = new HashMap<RemoteDevice, ZappingDevice>();

	public UpnpZappingHelper(Context context) {
		super(context);
	}

	/**
	 * Returns the wrapper for a discovered device, or null to skip it.
	 */
	public abstract ZappingDevice addDevice(RemoteDevice remoteDevice);

	@Override
	public void activate() {
		super.activate();
		getContext().bindService(new Intent(getContext(), AndroidUpnpServiceImpl.class), this,
			Context.BIND_AUTO_CREATE);
	}

	@Override
	public void deactivate() {
		super.deactivate();

		if (mUpnpService != null) {
			mUpnpService.getRegistry().removeListener(mRegistryListener);
			mUpnpService = null;
		}
		// Cleared so a later activate rebuilds it from the registry replay.
		mDevicesMap.clear();

		getContext().unbindService(this);
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		Log.w(TAG, "onServiceConnected(" + className + ", " + service + "+("
			+ service.getClass().getCanonicalName() + "))");

		// A repeated connection while a service is already held is ignored.
		if (mUpnpService == null) {
			mUpnpService = (AndroidUpnpService) service;

			// Devices found before the listener is attached are fed through it by hand so they are
			// not missed.
			for (Device device : mUpnpService.getRegistry().getDevices()) {
				mRegistryListener.deviceAdded(mUpnpService.getRegistry(), device);
			}

			mUpnpService.getRegistry().addListener(mRegistryListener);

			mUpnpService.getControlPoint().search();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName arg0) {
		mUpnpService = null;
	}

	public void executeActionCallback(ActionCallback actionCallback) {
		mUpnpService.getControlPoint().execute(actionCallback);
	}
}

/*
 * Discovers devices on the local network through the Cling UPnP service and keeps the helper's
 * device list in step with them. activate binds the service; once it is bound, devices already in
 * the registry are replayed through the registry listener, which then receives later additions and
 * removals. Remote devices whose manufacturer begins with a fixed prefix are wrapped as
 * LaBoxZappingDevice, recorded in a map from RemoteDevice to wrapper, and appended to the device
 * list. Removals look up the wrapper in that map, and deactivate detaches the listener, clears the
 * map and unbinds.
 */
package com.velnemex.telestar.util.zapping.nc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.velnemex.telestar.util.zapping.ZappingDevice;
import com.velnemex.telestar.util.zapping.ZappingHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.teleal.cling.android.AndroidUpnpService;
import org.teleal.cling.android.AndroidUpnpServiceImpl;
import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.registry.DefaultRegistryListener;
import org.teleal.cling.registry.Registry;

/**
 * Détection des LaBox sur le réseau local via la librairie UPnP Cling
 * 
 */
public class LaBoxZappingHelper extends ZappingHelper implements ServiceConnection {

	private static final String TAG = "LaBoxZappingHelper";

	/**
	 * Lets a removal find the wrapper built for a device, and keeps a device from being added
	 * twice.
	 */
	private HashMap<RemoteDevice, ZappingDevice> mDevicesMap;
	/**
	 * Null until onServiceConnected, and null again after onServiceDisconnected.
	 */
	private AndroidUpnpService mUpnpService;

	public LaBoxZappingHelper(Context context) {
		super(context);
		mDevicesMap = new HashMap<RemoteDevice, ZappingDevice>();
	}

	@Override
	public void activate() {
		super.activate();
		getContext().bindService(new Intent(getContext(), AndroidUpnpServiceImpl.class), this, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void deactivate() {
		super.deactivate();
		// The listener is registered only once the service is bound, so it is removed only in that
		// case.
		if (mUpnpService != null)
			mUpnpService.getRegistry().removeListener(mRegistryListener);
		mDevicesMap.clear();
		getContext().unbindService(this);
	}

	private DefaultRegistryListener mRegistryListener = new DefaultRegistryListener() {

		@Override
		public void deviceAdded(Registry registry, Device device) {
			super.deviceAdded(registry, device);
			Log.d(TAG, "deviceAdded(" + registry + ", " + device + ")");
			if (device instanceof RemoteDevice) {
				RemoteDevice remoteDevice = (RemoteDevice) device;

				ZappingDevice newDevice = null;

				// A missing manufacturer counts as not a LaBox instead of throwing.
				boolean isLabox = device.getDetails().getManufacturerDetails().getManufacturer() != null
						&& device.getDetails().getManufacturerDetails().getManufacturer().startsWith("Broadcom Corporation");

				if (isLabox) {
					Log.v(TAG, String.format("[%s] %s : \"%s\" %s [%s] -> LaBox detected !", remoteDevice.getIdentity().getDescriptorURL().getHost(), remoteDevice
							.getDetails().getManufacturerDetails().getManufacturer(), remoteDevice.getDetails().getFriendlyName(), device.getType().toString(), device
							.getIdentity().getUdn().toString()));
					newDevice = new LaBoxZappingDevice(LaBoxZappingHelper.this, remoteDevice);
				} else {
					Log.v(TAG, String.format("[%s] %s : \"%s\" %s [%s]", remoteDevice.getIdentity().getDescriptorURL().getHost(), remoteDevice.getDetails()
							.getManufacturerDetails().getManufacturer(), remoteDevice.getDetails().getFriendlyName(), device.getType().toString(), device.getIdentity()
							.getUdn().toString()));
				}

				if (newDevice != null) {
					// Prevents duplicates, for example a device seen both in the startup replay
					// and through a later callback.
					if (!mDevicesMap.containsKey(remoteDevice)) {
						mDevicesMap.put(remoteDevice, newDevice);
						// The list is copied and replaced through setDevices rather than edited in
						// place.
						ArrayList<ZappingDevice> all = new ArrayList<ZappingDevice>(getDevices());
						all.add(newDevice);
						setDevices(all);
					}
				}
			}
		}

		@Override
		public void deviceRemoved(Registry registry, Device device) {
			super.deviceRemoved(registry, device);
			Log.d(TAG, "deviceRemoved(" + registry + ", " + device + ")");
			ZappingDevice deviceToRemove = mDevicesMap.get(device);
			if (deviceToRemove != null) {
				// The active device is cleared before the removal, so the helper does not keep an
				// active device that has left the list. The match uses LaBoxZappingDevice.equals.
				if (deviceToRemove.equals(getActiveDevice())) {
					setActiveDevice(null, null);
				}
				mDevicesMap.remove(device);
				ArrayList<ZappingDevice> all = new ArrayList<ZappingDevice>(getDevices());
				Log.d(TAG, "all (before) = " + all);
				all.remove(deviceToRemove);
				Log.d(TAG, "all (after) = " + all);
				setDevices(all);
			}
		}
	};

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		mUpnpService = (AndroidUpnpService) service;
		// Replaying the registry's current devices first covers boxes found before this listener
		// existed. Only then is the listener added and a fresh search started.
		for (Device device : mUpnpService.getRegistry().getDevices()) {
			mRegistryListener.deviceAdded(mUpnpService.getRegistry(), device);
		}
		mUpnpService.getRegistry().addListener(mRegistryListener);
		mUpnpService.getControlPoint().search();
	}

	@Override
	public void onServiceDisconnected(ComponentName arg0) {
		// Only drops the service reference; the devices already listed are kept.
		mUpnpService = null;

	}

	@Override
	public boolean allowsLiveRecording() {
		return true;
	}

}

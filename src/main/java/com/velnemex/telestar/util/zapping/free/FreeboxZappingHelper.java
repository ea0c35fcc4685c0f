/*
 * Finds services of type _hid._udp.local. on the current Wi-Fi network with JmDNS and keeps the
 * helper's device list in step with them. activate starts a search and deactivate stops it, and a
 * device's connect and disconnect call stopSearch and startSearch too. Every start or stop
 * increments searchGeneration and starts a worker thread. That worker acts under the helper's
 * monitor only if no later start or stop has happened since, so the newest request wins. A search
 * holds a multicast lock and a JmDNS instance bound to the Wi-Fi address. Each resolved service
 * becomes a FreeboxZappingDevice, kept in devicesByName by service name and published through
 * setDevices.
 */
package com.velnemex.telestar.util.zapping.free;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.velnemex.telestar.util.zapping.ZappingDevice;
import com.velnemex.telestar.util.zapping.ZappingHelper;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

public class FreeboxZappingHelper extends ZappingHelper {

	private static final String TAG = "FreeboxZappingHelper";
	private JmDNS jmdns = null;
	private ServiceListener listener = null;
	private ServiceInfo serviceInfo;
	private WifiManager.MulticastLock lock;	
	/**
	 * A worker that finds a different value has been overtaken by a later request and returns
	 * without touching jmdns or lock.
	 */
	private final AtomicInteger searchGeneration = new AtomicInteger();
	/**
	 * Maps each service name to the device last created for it, so a service that is resolved
	 * again replaces its old entry instead of adding a second one.
	 */
	private final Map<String, ZappingDevice> devicesByName = Collections.synchronizedMap(new HashMap<String, ZappingDevice>());

	public FreeboxZappingHelper(Context context) {
		super(context);
	}
	
	@Override
	public void activate() {
		super.activate();
		Log.d(TAG, "activate()");
		startSearch();
	}

	@Override
	public void deactivate() {
		super.deactivate();
		Log.d(TAG, "deactivate()");
		stopSearch();
	}

	void startSearch() {
		final int generation = searchGeneration.incrementAndGet();
		Thread t = new Thread() {

			@Override
			public void run() {
				// The delay gives a start or stop that follows quickly time to bump the
				// generation, so that this worker exits at the generation check.
				try { Thread.sleep(1000); } catch (InterruptedException e) {}
				WifiManager wifi = (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiinfo = wifi.getConnectionInfo();
				int intaddr = wifiinfo.getIpAddress();

				if (intaddr == 0) {
					// Nous ne sommes pas connectes au WIFI
					return;
				} else {
					// The int holds the first octet in its lowest byte. For example, 0x0101A8C0
					// gives the bytes C0, A8, 01, 01, which is 192.168.1.1.
					byte[] byteaddr = new byte[] { (byte) (intaddr & 0xff), (byte) (intaddr >> 8 & 0xff),
							(byte) (intaddr >> 16 & 0xff), (byte) (intaddr >> 24 & 0xff) };
					InetAddress addr;
					try {
						addr = InetAddress.getByAddress(byteaddr);
					} catch (UnknownHostException e1) {
						e1.printStackTrace();
						return;
					}

					Log.d(TAG, String.format("found intaddr=%d, addr=%s", intaddr, addr.toString()));

					synchronized (FreeboxZappingHelper.this) {
					if (generation != searchGeneration.get()) {
						return;
					}

					// Releases the lock held by an earlier search before a new one is created.
					if (lock != null && lock.isHeld()) {
						lock.release();
					}
					lock = wifi.createMulticastLock("telestarwifilock");
					lock.setReferenceCounted(true);
					lock.acquire();
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
					try {
						// Closes the previous instance so that only one JmDNS instance stays
						// bound.
						if (jmdns != null) {
							jmdns.close();
						}
						jmdns = JmDNS.create(addr, "freeboxremote");
						// The listener is kept in a field so that stopSearch can remove this same
						// instance.
						jmdns.addServiceListener("_hid._udp.local.", listener = new ServiceListener() {

							@Override
							public void serviceResolved(ServiceEvent ev) {
								Log.d(TAG, "Service resolved: " + ev.getInfo().getQualifiedName() + " port:"
										+ ev.getInfo().getPort());
								String[] addresses = ev.getInfo().getHostAddresses();
								if (ev.getInfo().getHostAddresses() != null) {
									for (int i = 0; i < addresses.length; i++) {
										Log.d(TAG, "                : " + i + " -> " + addresses[i]);
									}
								}
								// Works on a copy of the list, swaps out any device already stored
								// under this name, then publishes the result. A service resolved
								// twice therefore removes its old device and appends the new one,
								// leaving the list size unchanged.
								ArrayList<ZappingDevice> all = new ArrayList<ZappingDevice>(getDevices());
								FreeboxZappingDevice device = new FreeboxZappingDevice(FreeboxZappingHelper.this, ev);
								ZappingDevice previous = devicesByName.put(ev.getName(), device);
								if (previous != null) {
									all.remove(previous);
								}
								all.add(device);
								setDevices(all);	
							}

							@Override
							public void serviceRemoved(ServiceEvent ev) {
								Log.d(TAG, "Service removed: " + ev.getName());
								ArrayList<ZappingDevice> all = new ArrayList<ZappingDevice>(getDevices());
								// The device stored for this service name is removed; List.remove uses
								// FreeboxZappingDevice.equals, which compares the ServiceEvent objects.
								ZappingDevice previous = devicesByName.remove(ev.getName());
								if (previous != null) {
									all.remove(previous);
								}
								setDevices(all);
							}

							@Override
							public void serviceAdded(ServiceEvent ev) {
								Log.d(TAG, "Service added: " + ev.getName());
								// Asks JmDNS to resolve the service with a 1 ms timeout. The
								// details then arrive through serviceResolved.
								jmdns.requestServiceInfo(ev.getType(), ev.getName(), 1);
							}
						});
					} catch (Throwable e) {
						Log.e(TAG, "Error", e);
						e.printStackTrace();
					}
					}
				}
			}
		};
		t.start();
	}

	void stopSearch() {
		// Uses the same generation check as startSearch but with no delay, so a stop runs as soon
		// as it gets the monitor.
		final int generation = searchGeneration.incrementAndGet();
		Thread t = new Thread() {
			@Override
			public void run() {
				synchronized (FreeboxZappingHelper.this) {
				if (generation != searchGeneration.get()) {
					return;
				}
				if (jmdns != null) {
					// The listener is removed before the close, so the closing instance makes no
					// further callbacks through it.
					jmdns.removeServiceListener("_hid._udp.local.", listener);
					try {
						jmdns.close();
					} catch (Throwable e) {
						e.printStackTrace();
					}
					// Cleared so that a later startSearch or stopSearch does not close this
					// instance again.
					jmdns = null;
				}
				// Any failure here is caught and only printed, such as when no lock was created or
				// it is not held.
				try {
					lock.release();
				} catch (Throwable t) {
					t.printStackTrace();
				}
				}
			}
		};
		t.start();		
	}

	@Override
	public boolean allowsLiveRecording() {
		return true;
	}

}

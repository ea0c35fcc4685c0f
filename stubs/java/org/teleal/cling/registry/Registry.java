/* Stand-in for the Cling UPnP library (org.teleal.cling): the devices found so far, keyed by UDN,
 * and the listeners told of each new one. */
package org.teleal.cling.registry;

import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.RemoteDevice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Registry {

    private final Map<String, RemoteDevice> devices = new LinkedHashMap<String, RemoteDevice>();
    private final List<DefaultRegistryListener> listeners = new CopyOnWriteArrayList<DefaultRegistryListener>();

    public synchronized Collection<Device> getDevices() {
        return new ArrayList<Device>(devices.values());
    }

    public void addListener(DefaultRegistryListener listener) {
        listeners.add(listener);
    }

    public void removeListener(DefaultRegistryListener listener) {
        listeners.remove(listener);
    }

    /** Adds a device once per UDN and tells the listeners, one device at a time. */
    public synchronized void addDevice(RemoteDevice device) {
        String udn = device.getIdentity().getUdn().toString();
        if (devices.containsKey(udn))
            return;
        devices.put(udn, device);
        for (DefaultRegistryListener listener : listeners)
            listener.deviceAdded(this, device);
    }
}

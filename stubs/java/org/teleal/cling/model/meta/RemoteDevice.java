/* Stand-in for the Cling UPnP library (org.teleal.cling): a device found on the network, with its
 * services. */
package org.teleal.cling.model.meta;

import org.teleal.cling.model.types.DeviceType;
import org.teleal.cling.model.types.ServiceType;

public class RemoteDevice extends Device {

    private final RemoteDeviceIdentity identity;
    private final RemoteService[] services;

    public RemoteDevice(RemoteDeviceIdentity identity, DeviceType type, DeviceDetails details, RemoteService[] services) {
        super(type, details);
        this.identity = identity;
        this.services = services;
    }

    @Override
    public RemoteDeviceIdentity getIdentity() {
        return identity;
    }

    public RemoteService[] getServices() {
        return services;
    }

    /** The service of that type, or null. */
    public RemoteService findService(ServiceType type) {
        for (RemoteService service : services)
            if (service.getServiceType().equals(type))
                return service;
        return null;
    }
}

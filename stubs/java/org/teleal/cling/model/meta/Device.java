/* Stand-in for the Cling UPnP library (org.teleal.cling): a UPnP device; two devices with the same
 * UDN are equal. */
package org.teleal.cling.model.meta;

import org.teleal.cling.model.types.DeviceType;

public abstract class Device {

    private final DeviceType type;
    private final DeviceDetails details;

    protected Device(DeviceType type, DeviceDetails details) {
        this.type = type;
        this.details = details;
    }

    public DeviceType getType() {
        return type;
    }

    public DeviceDetails getDetails() {
        return details;
    }

    public abstract DeviceIdentity getIdentity();

    @Override
    public boolean equals(Object o) {
        return o instanceof Device && getIdentity().getUdn().equals(((Device) o).getIdentity().getUdn());
    }

    @Override
    public int hashCode() {
        return getIdentity().getUdn().hashCode();
    }

    @Override
    public String toString() {
        return "(" + getClass().getSimpleName() + ") " + getIdentity().getUdn() + " " + type;
    }
}

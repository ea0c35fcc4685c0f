/* Stand-in for the Cling UPnP library (org.teleal.cling): a device type such as
 * urn:schemas-upnp-org:device:MediaRenderer:1. */
package org.teleal.cling.model.types;

public class DeviceType {

    private final String value;

    public DeviceType(String value) {
        this.value = value.trim();
    }

    @Override
    public String toString() {
        return value;
    }
}

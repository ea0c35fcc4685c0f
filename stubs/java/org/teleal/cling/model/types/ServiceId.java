/* Stand-in for the Cling UPnP library (org.teleal.cling): a service id such as
 * urn:upnp-org:serviceId:RenderingControl, whose id is its last part. */
package org.teleal.cling.model.types;

public class ServiceId {

    private final String value;

    public ServiceId(String value) {
        this.value = value.trim();
    }

    public String getId() {
        return value.substring(value.lastIndexOf(':') + 1);
    }

    @Override
    public String toString() {
        return value;
    }
}

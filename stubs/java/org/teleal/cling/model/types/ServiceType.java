/* Stand-in for the Cling UPnP library (org.teleal.cling): a service type such as
 * urn:schemas-upnp-org:service:AVTransport:1. */
package org.teleal.cling.model.types;

public class ServiceType {

    private final String namespace;
    private final String type;
    private final int version;

    public ServiceType(String namespace, String type) {
        this(namespace, type, 1);
    }

    public ServiceType(String namespace, String type, int version) {
        this.namespace = namespace;
        this.type = type;
        this.version = version;
    }

    /** Parses "urn:NAMESPACE:service:TYPE:VERSION". */
    public static ServiceType valueOf(String s) {
        String[] parts = s.trim().split(":");
        // Throws IllegalArgumentException here; Cling throws InvalidValueException, and it gives a
        // UDAServiceType for the schemas-upnp-org namespace.
        if (parts.length != 5 || !parts[0].equals("urn") || !parts[2].equals("service"))
            throw new IllegalArgumentException("Not a service type: " + s);
        return new ServiceType(parts[1], parts[3], Integer.parseInt(parts[4]));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ServiceType && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return "urn:" + namespace + ":service:" + type + ":" + version;
    }
}

/* Stand-in for the Cling UPnP library (org.teleal.cling): a device's unique name (uuid:...). */
package org.teleal.cling.model.types;

public class UDN {

    private final String value;

    public UDN(String value) {
        this.value = value.trim();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UDN && value.equals(((UDN) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}

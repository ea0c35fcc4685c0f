/* Stand-in for the Cling UPnP library (org.teleal.cling): the manufacturer of a device. */
package org.teleal.cling.model.meta;

public class ManufacturerDetails {

    private final String manufacturer;

    public ManufacturerDetails(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getManufacturer() {
        return manufacturer;
    }
}

/* Stand-in for the Cling UPnP library (org.teleal.cling): registry listener whose methods do
 * nothing until overridden. */
package org.teleal.cling.registry;

import org.teleal.cling.model.meta.Device;

public class DefaultRegistryListener {

    public void deviceAdded(Registry registry, Device device) {
    }

    public void deviceRemoved(Registry registry, Device device) {
    }
}

/* Stand-in for the Cling UPnP library (org.teleal.cling, not served by any registry): the binder
 * interface of the Android UPnP service, with the members the zapping helpers call. */
package org.teleal.cling.android;

import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.registry.Registry;

public interface AndroidUpnpService {

    Registry getRegistry();

    ControlPoint getControlPoint();
}

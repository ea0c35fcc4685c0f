/* Stand-in for the Cling UPnP library (org.teleal.cling): a service of a network device, with the
 * URL its actions are posted to. */
package org.teleal.cling.model.meta;

import org.teleal.cling.model.types.ServiceId;
import org.teleal.cling.model.types.ServiceType;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

public class RemoteService {

    private final ServiceType serviceType;
    private final ServiceId serviceId;
    private final URL controlURL;
    private final Map<String, Action> actions = new LinkedHashMap<String, Action>();

    public RemoteService(ServiceType serviceType, ServiceId serviceId, URL controlURL) {
        this.serviceType = serviceType;
        this.serviceId = serviceId;
        this.controlURL = controlURL;
    }

    public ServiceType getServiceType() {
        return serviceType;
    }

    public ServiceId getServiceId() {
        return serviceId;
    }

    public URL getControlURL() {
        return controlURL;
    }

    public void addAction(Action action) {
        actions.put(action.getName(), action);
    }

    /** The action of that name, or null. */
    public Action getAction(String name) {
        return actions.get(name);
    }

    @Override
    public String toString() {
        return "(RemoteService) " + serviceId + " " + serviceType;
    }
}

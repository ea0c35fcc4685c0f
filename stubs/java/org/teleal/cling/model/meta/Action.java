/* Stand-in for the Cling UPnP library (org.teleal.cling): an action of a service, its input and
 * output arguments in order, each with the data type of its state variable. */
package org.teleal.cling.model.meta;

import java.util.LinkedHashMap;
import java.util.Map;

public class Action {

    private final String name;
    private final RemoteService service;
    private final Map<String, String> inputs = new LinkedHashMap<String, String>();
    private final Map<String, String> outputs = new LinkedHashMap<String, String>();

    public Action(String name, RemoteService service) {
        this.name = name;
        this.service = service;
    }

    public String getName() {
        return name;
    }

    public RemoteService getService() {
        return service;
    }

    /** Argument name to data type (string, i4, ui4, boolean, ...). */
    public Map<String, String> getInputs() {
        return inputs;
    }

    public Map<String, String> getOutputs() {
        return outputs;
    }
}

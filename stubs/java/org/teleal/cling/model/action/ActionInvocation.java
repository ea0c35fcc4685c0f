/* Stand-in for the Cling UPnP library (org.teleal.cling): the input and output values of one
 * call of an action. */
package org.teleal.cling.model.action;

import org.teleal.cling.model.meta.Action;

import java.util.LinkedHashMap;
import java.util.Map;

public class ActionInvocation {

    private final Action action;
    private final Map<String, ActionArgumentValue> input = new LinkedHashMap<String, ActionArgumentValue>();
    private final Map<String, ActionArgumentValue> output = new LinkedHashMap<String, ActionArgumentValue>();

    public ActionInvocation(Action action) {
        this.action = action;
    }

    public Action getAction() {
        return action;
    }

    /** The argument must be one of the action's inputs. */
    public void setInput(String name, Object value) {
        if (!action.getInputs().containsKey(name))
            throw new IllegalArgumentException("Argument not found: " + name + " in " + action.getName());
        // Stores the value unchecked; Cling's ActionArgumentValue throws InvalidValueException
        // when the value does not fit the argument's data type.
        input.put(name, new ActionArgumentValue(value));
    }

    public ActionArgumentValue getInput(String name) {
        return input.get(name);
    }

    public void setOutput(String name, Object value) {
        output.put(name, new ActionArgumentValue(value));
    }

    public ActionArgumentValue getOutput(String name) {
        return output.get(name);
    }

    public Map<String, ActionArgumentValue> getInputMap() {
        return input;
    }

    public Map<String, ActionArgumentValue> getOutputMap() {
        return output;
    }

    @Override
    public String toString() {
        return "(ActionInvocation) " + action.getName();
    }
}

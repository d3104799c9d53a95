// Stand-in for Cling's ActionInvocation: one call of an action, with its input and output arguments.
package org.fourthline.cling.model.action;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import org.fourthline.cling.model.meta.Action;

public class ActionInvocation {
    private final Action action;
    private final Map<String, ActionArgumentValue> input = new LinkedHashMap<>();
    private final Map<String, ActionArgumentValue> output = new LinkedHashMap<>();
    private volatile ActionException failure;

    /** action is null when the service does not offer it; executing the invocation then fails. */
    public ActionInvocation(Action action) {
        this.action = action;
    }

    public Action getAction() {
        return action;
    }

    public synchronized void setInput(String name, Object value) {
        input.put(name, new ActionArgumentValue(value == null ? "" : value.toString()));
    }

    public synchronized ActionArgumentValue getInput(String name) {
        return input.get(name);
    }

    public synchronized void setOutput(String name, String value) {
        output.put(name, new ActionArgumentValue(value));
    }

    public synchronized ActionArgumentValue getOutput(String name) {
        return output.get(name);
    }

    public synchronized Map<String, ActionArgumentValue> getOutputMap() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(output));
    }

    public void setFailure(ActionException failure) {
        this.failure = failure;
    }

    public ActionException getFailure() {
        return failure;
    }
}

// Stand-in for Cling's Action: one action of a service, with its input argument names in SCPD order.
package org.fourthline.cling.model.meta;

import java.util.List;

public class Action {
    private final String name;
    private final List<String> inputArguments;
    Service service;

    public Action(String name, List<String> inputArguments) {
        this.name = name;
        this.inputArguments = inputArguments;
    }

    public String getName() {
        return name;
    }

    public List<String> getInputArguments() {
        return inputArguments;
    }

    public Service getService() {
        return service;
    }
}

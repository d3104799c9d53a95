// Stand-in for Cling's Service: a service of a remote device, with its control URL and actions.
package org.fourthline.cling.model.meta;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Service {
    private final String serviceType;
    private final String serviceId;
    private final URL controlURL;
    private final Map<String, Action> actions = new LinkedHashMap<>();

    public Service(String serviceType, String serviceId, URL controlURL, List<Action> actions) {
        this.serviceType = serviceType;
        this.serviceId = serviceId;
        this.controlURL = controlURL;
        for (Action action : actions) {
            action.service = this;
            this.actions.put(action.getName(), action);
        }
    }

    public String getServiceType() {
        return serviceType;
    }

    public String getServiceId() {
        return serviceId;
    }

    public URL getControlURL() {
        return controlURL;
    }

    /** Null when the service's SCPD does not list the action. */
    public Action getAction(String name) {
        return actions.get(name);
    }
}

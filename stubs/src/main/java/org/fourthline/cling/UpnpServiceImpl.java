// Stand-in for Cling's UpnpServiceImpl: one registry and the control point that fills it.
package org.fourthline.cling;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.registry.Registry;

public class UpnpServiceImpl {
    private final Registry registry = new Registry();
    private final ControlPoint controlPoint = new ControlPoint(registry);

    public ControlPoint getControlPoint() {
        return controlPoint;
    }

    public Registry getRegistry() {
        return registry;
    }

    public void shutdown() {
        controlPoint.shutdown();
        registry.removeAllRemoteDevices();
    }
}

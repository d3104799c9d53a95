// Stand-in for Cling's Pause: pauses AVTransport instance 0.
package org.fourthline.cling.support.avtransport.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;

public abstract class Pause extends ActionCallback {
    public Pause(Service service) {
        // A service without Pause still builds here; Cling's ActionInvocation throws
        // IllegalArgumentException.
        super(new ActionInvocation(service.getAction("Pause")));
        getActionInvocation().setInput("InstanceID", new UnsignedIntegerFourBytes(0));
    }

    @Override
    public void success(ActionInvocation invocation) {
    }
}

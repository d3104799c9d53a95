// Stand-in for Cling's Play: starts AVTransport instance 0 at normal speed.
package org.fourthline.cling.support.avtransport.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;

public abstract class Play extends ActionCallback {
    public Play(Service service) {
        // Without a Play action this still builds; Cling's ActionInvocation rejects a null action.
        super(new ActionInvocation(service.getAction("Play")));
        getActionInvocation().setInput("InstanceID", new UnsignedIntegerFourBytes(0));
        getActionInvocation().setInput("Speed", "1");
    }

    @Override
    public void success(ActionInvocation invocation) {
    }
}

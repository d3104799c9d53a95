// Stand-in for Cling's Seek: moves AVTransport instance 0 to a REL_TIME target such as 0:01:23.
package org.fourthline.cling.support.avtransport.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;

public abstract class Seek extends ActionCallback {
    public Seek(Service service, String relativeTimeTarget) {
        // A missing Seek action gives a null action here, which Cling's ActionInvocation rejects
        // with IllegalArgumentException.
        super(new ActionInvocation(service.getAction("Seek")));
        getActionInvocation().setInput("InstanceID", new UnsignedIntegerFourBytes(0));
        getActionInvocation().setInput("Unit", "REL_TIME");
        getActionInvocation().setInput("Target", relativeTimeTarget);
    }

    @Override
    public void success(ActionInvocation invocation) {
    }
}

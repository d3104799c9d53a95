// Stand-in for Cling's SetMute: sets the Master mute of RenderingControl instance 0.
package org.fourthline.cling.support.renderingcontrol.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;

public abstract class SetMute extends ActionCallback {
    public SetMute(Service service, boolean desiredMute) {
        // A missing SetMute action still builds here; Cling's ActionInvocation rejects it.
        super(new ActionInvocation(service.getAction("SetMute")));
        getActionInvocation().setInput("InstanceID", new UnsignedIntegerFourBytes(0));
        getActionInvocation().setInput("Channel", "Master");
        getActionInvocation().setInput("DesiredMute", desiredMute ? "1" : "0");
    }

    @Override
    public void success(ActionInvocation invocation) {
    }
}

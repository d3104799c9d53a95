// Stand-in for Cling's GetVolume: reads the Master volume of RenderingControl instance 0.
package org.fourthline.cling.support.renderingcontrol.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionArgumentValue;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;

public abstract class GetVolume extends ActionCallback {
    public GetVolume(Service service) {
        // A service without GetVolume still builds here; Cling's ActionInvocation throws
        // IllegalArgumentException.
        super(new ActionInvocation(service.getAction("GetVolume")));
        getActionInvocation().setInput("InstanceID", new UnsignedIntegerFourBytes(0));
        getActionInvocation().setInput("Channel", "Master");
    }

    @Override
    public void success(ActionInvocation invocation) {
        ActionArgumentValue volume = invocation.getOutput("CurrentVolume");
        int value;
        try {
            value = Integer.parseInt(volume.toString().trim());
        } catch (RuntimeException e) {
            failOutput(invocation, "Can't read CurrentVolume: " + volume);
            return;
        }
        received(invocation, value);
    }

    public abstract void received(ActionInvocation invocation, int currentVolume);
}

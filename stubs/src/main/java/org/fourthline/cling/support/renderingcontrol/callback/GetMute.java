// Stand-in for Cling's GetMute: reads the Master mute of RenderingControl instance 0.
package org.fourthline.cling.support.renderingcontrol.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionArgumentValue;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;

public abstract class GetMute extends ActionCallback {
    public GetMute(Service service) {
        super(new ActionInvocation(service.getAction("GetMute")));
        getActionInvocation().setInput("InstanceID", new UnsignedIntegerFourBytes(0));
        getActionInvocation().setInput("Channel", "Master");
    }

    @Override
    public void success(ActionInvocation invocation) {
        ActionArgumentValue mute = invocation.getOutput("CurrentMute");
        String text = mute == null ? "" : mute.toString().trim();
        // Cling's boolean type also accepts yes and no, which fail here.
        if (text.equals("1") || text.equalsIgnoreCase("true")) received(invocation, true);
        else if (text.equals("0") || text.equalsIgnoreCase("false")) received(invocation, false);
        else failOutput(invocation, "Can't read CurrentMute: " + mute);
    }

    public abstract void received(ActionInvocation invocation, boolean currentMute);
}

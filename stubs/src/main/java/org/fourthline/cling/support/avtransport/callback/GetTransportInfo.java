// Stand-in for Cling's GetTransportInfo: reads the transport state of AVTransport instance 0.
package org.fourthline.cling.support.avtransport.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionArgumentValue;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;
import org.fourthline.cling.support.model.TransportInfo;

public abstract class GetTransportInfo extends ActionCallback {
    public GetTransportInfo(Service service) {
        super(new ActionInvocation(service.getAction("GetTransportInfo")));
        getActionInvocation().setInput("InstanceID", new UnsignedIntegerFourBytes(0));
    }

    @Override
    public void success(ActionInvocation invocation) {
        // Cling builds TransportInfo from the whole output map, including status and speed; this
        // reads only CurrentTransportState.
        ActionArgumentValue state = invocation.getOutput("CurrentTransportState");
        if (state == null) failOutput(invocation, "No CurrentTransportState in the response");
        else received(invocation, new TransportInfo(state.toString()));
    }

    public abstract void received(ActionInvocation invocation, TransportInfo transportInfo);
}

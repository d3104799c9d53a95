/*
 * Builds a Cling action callback for the UPnP GetPositionInfo action. The constructors look up
 * that action on the given service and set InstanceID, which is 0 unless one is given. success
 * does nothing, which leaves failure and any handling of the reply to subclasses.
 */
package frontier.intercomwifi.Speaker;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;

/** @noinspection ALL*/
public abstract class GetPositionInformation extends ActionCallback {

    public GetPositionInformation(Service service) {
        this(new UnsignedIntegerFourBytes(0L), service);
    }

    public GetPositionInformation(UnsignedIntegerFourBytes instanceId, Service service) {
        super(new ActionInvocation(service.getAction("GetPositionInfo")));
        getActionInvocation().setInput("InstanceID", instanceId);
    }

    @Override
    public void success(ActionInvocation invocation) {

    }
}

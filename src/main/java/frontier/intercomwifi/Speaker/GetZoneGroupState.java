/*
 * Runs the GetZoneGroupState action through Cling and hands its reply on as text. success reads
 * the ZoneGroupState output and passes it to received. If reading throws, it marks the invocation
 * failed and calls failure instead, so only one of the two is reached.
 */
package frontier.intercomwifi.Speaker;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionException;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.ErrorCode;

/** @noinspection ALL*/
public abstract class GetZoneGroupState extends ActionCallback {

    public GetZoneGroupState(Service service) {
        super(new ActionInvocation(service.getAction("GetZoneGroupState")));
    }

    @Override
    public void success(ActionInvocation invocation) {
        String groupState = null;
        boolean suc = true;
        try {
            groupState = invocation.getOutput("ZoneGroupState").getValue().toString();
        } catch (Exception ex) {
            invocation.setFailure(
                    new ActionException(
                            ErrorCode.ACTION_FAILED,
                            "Can't parse ProtocolInfo response: " + ex,
                            ex
                    )
            );
            // The null default message leaves the detail to the ActionException set on the
            // invocation just above, and suc then keeps received from running.
            failure(invocation, null);
            suc = false;
        }
        if (suc)
            received(invocation, groupState);
    }

    /**
     * Called only after the output was read. groupState holds the raw ZoneGroupState text, unparsed.
     */
    public abstract void received(ActionInvocation actionInvocation, String groupState);
}

// Stand-in for Cling's ActionCallback: an action invocation and what to do when it succeeds or fails.
package org.fourthline.cling.controlpoint;

import org.fourthline.cling.model.action.ActionException;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.types.ErrorCode;

public abstract class ActionCallback {
    protected final ActionInvocation actionInvocation;

    protected ActionCallback(ActionInvocation actionInvocation) {
        this.actionInvocation = actionInvocation;
    }

    public ActionInvocation getActionInvocation() {
        return actionInvocation;
    }

    /** Runs after the response's output arguments were stored in the invocation. */
    public abstract void success(ActionInvocation invocation);

    public abstract void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg);

    /** Builds the message from the invocation's failure and the HTTP response (either may be null). */
    protected void failure(ActionInvocation invocation, UpnpResponse operation) {
        ActionException cause = invocation.getFailure();
        failure(invocation, operation, "Error: " + (cause != null ? cause.getMessage() : "unknown")
                + (operation != null ? " (HTTP response was: " + operation + ")" : ""));
    }

    /** For subclasses whose success reads an output: marks the invocation failed and reports it. */
    protected void failOutput(ActionInvocation invocation, String message) {
        invocation.setFailure(new ActionException(ErrorCode.ACTION_FAILED, message));
        failure(invocation, null);
    }
}

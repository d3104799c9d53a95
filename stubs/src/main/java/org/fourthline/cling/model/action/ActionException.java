// Stand-in for Cling's ActionException: why an action invocation failed.
package org.fourthline.cling.model.action;

import org.fourthline.cling.model.types.ErrorCode;

public class ActionException extends Exception {
    public ActionException(ErrorCode errorCode, String message) {
        this(errorCode, message, null);
    }

    public ActionException(ErrorCode errorCode, String message, Throwable cause) {
        super(message, cause);
    }
}

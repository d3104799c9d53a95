// Stand-in for Cling's ErrorCode: the UPnP control error codes the app uses.
package org.fourthline.cling.model.types;

public enum ErrorCode {
    ACTION_FAILED(501);

    private final int code;

    ErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

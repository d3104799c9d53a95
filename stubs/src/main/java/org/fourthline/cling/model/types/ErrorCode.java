// Stand-in for Cling's ErrorCode: the UPnP control error codes the app uses.
package org.fourthline.cling.model.types;

public enum ErrorCode {
    ACTION_FAILED
}

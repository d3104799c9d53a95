// Stand-in for Cling's ActionArgumentValue: the text value of one action argument.
package org.fourthline.cling.model.action;

public class ActionArgumentValue {
    private final String value;

    public ActionArgumentValue(String value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}

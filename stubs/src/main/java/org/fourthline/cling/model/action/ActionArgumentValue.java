// Stand-in for Cling's ActionArgumentValue: the text value of one action argument.
package org.fourthline.cling.model.action;

public class ActionArgumentValue {
    private final String name;
    private final String value;

    public ActionArgumentValue(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}

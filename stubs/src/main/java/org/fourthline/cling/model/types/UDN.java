// Stand-in for Cling's UDN: a device's unique name, compared by its identifier (without "uuid:").
package org.fourthline.cling.model.types;

public class UDN {
    private final String identifier;

    public UDN(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifierString() {
        return identifier;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UDN && identifier.equals(((UDN) o).identifier);
    }

    @Override
    public int hashCode() {
        return identifier.hashCode();
    }

    @Override
    public String toString() {
        return "uuid:" + identifier;
    }
}

// Stand-in for Cling's UDAServiceType: a standard service type such as urn:schemas-upnp-org:service:AVTransport:1.
package org.fourthline.cling.model.types;

public class UDAServiceType {
    private final String type;

    public UDAServiceType(String type) {
        this.type = type;
    }

    /** Any version of the type matches. */
    public boolean matches(String serviceType) {
        return serviceType != null && serviceType.startsWith("urn:schemas-upnp-org:service:" + type + ":");
    }
}

// Stand-in for Cling's DeviceIdentity: a device's UDN and the URL of its description.
package org.fourthline.cling.model.meta;

import java.net.URL;
import org.fourthline.cling.model.types.UDN;

public class DeviceIdentity {
    private final UDN udn;
    private final URL descriptorURL;

    public DeviceIdentity(UDN udn, URL descriptorURL) {
        this.udn = udn;
        this.descriptorURL = descriptorURL;
    }

    public UDN getUdn() {
        return udn;
    }

    @Override
    public String toString() {
        return "(DeviceIdentity) UDN: " + udn + ", Descriptor: " + descriptorURL;
    }
}

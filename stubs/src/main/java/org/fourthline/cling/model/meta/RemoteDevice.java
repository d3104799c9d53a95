// Stand-in for Cling's RemoteDevice: a device found on the network and read from its description.
package org.fourthline.cling.model.meta;

import java.util.List;

public class RemoteDevice extends Device {
    public RemoteDevice(DeviceIdentity identity, DeviceDetails details, List<Service> services,
                        List<RemoteDevice> embeddedDevices) {
        super(identity, details, services, embeddedDevices);
    }
}

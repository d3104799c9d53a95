// Stand-in for Cling's Device: identity, details, services and embedded devices of a UPnP device.
package org.fourthline.cling.model.meta;

import java.util.ArrayList;
import java.util.List;
import org.fourthline.cling.model.types.UDAServiceId;
import org.fourthline.cling.model.types.UDAServiceType;
import org.fourthline.cling.model.types.UDN;

public abstract class Device {
    private final DeviceIdentity identity;
    private final DeviceDetails details;
    private final List<Service> services;
    private final List<Device> embeddedDevices;

    protected Device(DeviceIdentity identity, DeviceDetails details, List<Service> services,
                     List<? extends Device> embeddedDevices) {
        this.identity = identity;
        this.details = details;
        this.services = services;
        this.embeddedDevices = new ArrayList<>(embeddedDevices);
    }

    public DeviceIdentity getIdentity() {
        return identity;
    }

    public DeviceDetails getDetails() {
        return details;
    }

    /**
     * Cling's version also adds the model number and skips missing details; this one joins only
     * manufacturer and model name, and throws NullPointerException when details or model details
     * are null.
     */
    public String getDisplayString() {
        return details.getManufacturer() + " " + details.getModelDetails().getModelName();
    }

    /** Searches this device's services, then its embedded devices'. */
    public Service findService(UDAServiceId serviceId) {
        for (Service service : services) {
            if (serviceId.matches(service.getServiceId())) return service;
        }
        for (Device device : embeddedDevices) {
            Service service = device.findService(serviceId);
            if (service != null) return service;
        }
        return null;
    }

    public Service findService(UDAServiceType serviceType) {
        for (Service service : services) {
            if (serviceType.matches(service.getServiceType())) return service;
        }
        for (Device device : embeddedDevices) {
            Service service = device.findService(serviceType);
            if (service != null) return service;
        }
        return null;
    }

    /** This device or one embedded in it with that UDN, or null. */
    public Device findDevice(UDN udn) {
        if (identity.getUdn().equals(udn)) return this;
        for (Device device : embeddedDevices) {
            Device found = device.findDevice(udn);
            if (found != null) return found;
        }
        return null;
    }
}

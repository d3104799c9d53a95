// Stand-in for Cling's UDAServiceId: a service id such as urn:upnp-org:serviceId:ZoneGroupTopology.
package org.fourthline.cling.model.types;

public class UDAServiceId {
    private final String id;

    public UDAServiceId(String id) {
        this.id = id;
    }

    /** Matches on the last part of the id, whatever the domain (Sonos and others differ there). */
    public boolean matches(String serviceId) {
        return serviceId != null && serviceId.substring(serviceId.lastIndexOf(':') + 1).equals(id);
    }
}

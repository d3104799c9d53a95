// Stand-in plain UPnP MediaRenderer (not Sonos) on loopback, with or without AVTransport and RenderingControl.
package stubs.host;

import java.util.UUID;

public class Renderer extends StandInSpeaker {
    public Renderer(String friendlyName, String model, boolean withAvServices) {
        super(UUID.randomUUID().toString(), "/description.xml");
        publish(device("urn:schemas-upnp-org:device:MediaRenderer:1", friendlyName, "Stand-in Audio", model, udn(),
                withAvServices ? service("AVTransport", "/upnp/control/AVTransport") + service("RenderingControl",
                        "/upnp/control/RenderingControl") : "", ""));
    }
}

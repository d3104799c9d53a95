// Stand-in Sonos zone player on loopback: ZoneGroupTopology on the root device (its group state lists itself),
// AVTransport and RenderingControl on the embedded MediaRenderer, at the paths a Sonos uses.
package stubs.host;

import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

public class ZonePlayer extends StandInSpeaker {
    public final String room;
    /** Group members listed after this one in its group state, as a test gives them. */
    public String otherMembers = "";

    public ZonePlayer(String room, String model) {
        super(String.format("RINCON_%012X01400", ThreadLocalRandom.current().nextLong(1L << 48)), "/xml/device_description.xml");
        this.room = room;
        publish(device("urn:schemas-upnp-org:device:ZonePlayer:1", room + " - " + model, "Sonos, Inc.", model, udn(),
                service("ZoneGroupTopology", "/ZoneGroupTopology/Control"),
                device("urn:schemas-upnp-org:device:MediaRenderer:1", room + " - " + model + " Media Renderer", "Sonos, Inc.",
                        model, udn() + "_MR", service("AVTransport", "/MediaRenderer/AVTransport/Control")
                                + service("RenderingControl", "/MediaRenderer/RenderingControl/Control"), "")));
    }

    @Override
    protected Map<String, String> answer(String action, Map<String, String> in) throws Fault {
        if (!action.equals("GetZoneGroupState")) return super.answer(action, in);
        return Map.of("ZoneGroupState", "<ZoneGroups><ZoneGroup Coordinator=\"" + udn() + "\" ID=\"" + udn() + ":1\">"
                + "<ZoneGroupMember UUID=\"" + udn() + "\" Location=\"" + location() + "\" ZoneName=\"" + escape(room) + "\"/>"
                + otherMembers + "</ZoneGroup></ZoneGroups>");
    }
}

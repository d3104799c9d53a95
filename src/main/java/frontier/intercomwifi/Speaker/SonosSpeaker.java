/*
 * Controls a network speaker by posting hand-built SOAP envelopes over HTTP to its UPnP
 * AVTransport and RenderingControl control endpoints. Each command builds an action body, sends it
 * through upnp and counts any non-null reply as success. Each query runs the reply text through
 * one pull parser kept in a field. Network and parse errors are swallowed everywhere and turn into
 * default results instead of exceptions. These methods supply the device steps behind Speaker's
 * save and restore.
 */
package frontier.intercomwifi.Speaker;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANResponse;
import com.androidnetworking.common.Priority;

import frontier.intercomwifi.Utils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.text.StringEscapeUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/** @noinspection ALL */
public class SonosSpeaker extends Speaker {
    private final String ip;
    private final int port;
    /**
     * Shared by every query, since setInput rebinds it to each new reply. It stays null if the
     * factory failed, and the queries then try to create it again.
     */
    private XmlPullParser parser = null;

    /**
     * Starts inactive with a fresh TrackStatus. It must be set here because Speaker's save and
     * restore dereference it.
     */
    SonosSpeaker(String ip, int port, String room) {
        super();
        this.name = room;
        this.model = "Sonos";
        this.active = false;
        this.ip = ip;
        this.port = port;
        this.preTrackStatus = new TrackStatus();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            parser = factory.newPullParser();
        } catch (Exception ignored) {
        }
    }

    private String upnp(String controlPath, String namespace, String tag, String message) {
        String xml = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" +
                "<u:" + tag + " xmlns:u=\"" + namespace + "\">" +
                message +
                "</u:" + tag + "></s:Body></s:Envelope>";
        try {
            ANResponse response = AndroidNetworking.post("http://" + ip + ":" + port + controlPath)
                    .addHeaders("Content-Type", "text/xml")
                    .addHeaders("SOAPACTION", namespace + "#" + tag)
                    .addByteBody(xml.getBytes(StandardCharsets.UTF_8))
                    .setPriority(Priority.HIGH)
                    .setOkHttpClient(Utils.okHttpClient)
                    .build().executeForString();
            if (response.isSuccess())
                return (String) response.getResult();
            else
                return null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Sets track as the transport URI with meta as its metadata, and sends Play only if that call
     * got a reply, so a rejected URI returns false without playing. Both strings go into the XML
     * unchanged and must arrive escaped.
     */
    @Override
    public boolean play(String track, String meta) {
        boolean ret = false;
        String result = null;
        try {
            result = upnp("/MediaRenderer/AVTransport/Control",
                    "urn:schemas-upnp-org:service:AVTransport:1",
                    "SetAVTransportURI",
                    "<InstanceID>0</InstanceID>" +
                            "<CurrentURI>" + track + "</CurrentURI>" +
                            "<CurrentURIMetaData>" + meta + "</CurrentURIMetaData>");
        } catch (Exception ignored) {
        }
        if (result != null) {
            ret = play();
        }
        return ret;
    }

    @Override
    public boolean pause() {
        String result = null;
        try {
            result = upnp("/MediaRenderer/AVTransport/Control",
                    "urn:schemas-upnp-org:service:AVTransport:1",
                    "Pause",
                    "<InstanceID>0</InstanceID>");
        } catch (Exception ignored) {
        }
        // True means only that the device answered with success; the reply body is not read.
        return result != null;
    }

    /**
     * Resumes the loaded URI at Speed 1; every caller sets the URI or seeks first.
     */
    private boolean play() {
        String result = null;
        try {
            result = upnp("/MediaRenderer/AVTransport/Control",
                    "urn:schemas-upnp-org:service:AVTransport:1",
                    "Play",
                    "<InstanceID>0</InstanceID>" +
                            "<Speed>1</Speed>");
        } catch (Exception ignored) {
        }
        return result != null;
    }

    /**
     * Seeks to time, a relative position such as 0:01:23 as read from RelTime, then plays or
     * pauses according to the play flag and returns the result of that follow-up. A seek with no
     * reply returns false without the follow-up.
     */
    private boolean seek(String time, boolean play) {
        String result = null;
        try {
            result = upnp("/MediaRenderer/AVTransport/Control",
                    "urn:schemas-upnp-org:service:AVTransport:1",
                    "Seek",
                    "<InstanceID>0</InstanceID>" +
                            "<Unit>REL_TIME</Unit>" +
                            "<Target>" + time + "</Target>");
            if (result != null) {
                if (play) {
                    return play();
                } else {
                    return pause();
                }
            }
        } catch (Exception ignored) {
        }
        return result != null;
    }

    /**
     * Puts back a saved track. The saved track and meta were read with nextText, which decodes
     * entities, so they are escaped again to fit inside CurrentURI and CurrentURIMetaData.
     */
    @Override
    protected boolean restore(String track, String meta, String time, boolean play) {
        // For example, a&b becomes a&amp;b, which XML parsing turns back into a&b.
        track = StringEscapeUtils.escapeXml11(track);
        meta = StringEscapeUtils.escapeXml11(meta);

        boolean ret = false;
        String result = null;
        try {
            result = upnp("/MediaRenderer/AVTransport/Control",
                    "urn:schemas-upnp-org:service:AVTransport:1",
                    "SetAVTransportURI",
                    "<InstanceID>0</InstanceID>" +
                            "<CurrentURI>" + track + "</CurrentURI>" +
                            "<CurrentURIMetaData>" + meta + "</CurrentURIMetaData>");
        } catch (Exception ignored) {
        }
        if (result != null) {
            // NOT_IMPLEMENTED is the placeholder Speaker stores when no RelTime was read, so there
            // is no position to seek to and only Play or Pause is sent. time must be non-null
            // here.
            if (time.equals("NOT_IMPLEMENTED")) {
                if (play) {
                    ret = play();
                } else {
                    ret = pause();
                }
            } else {
                ret = seek(time, play);
            }
        }
        return ret;
    }

    /**
     * Queries GetTransportInfo and maps the first CurrentTransportState: PLAYING to Playing,
     * PAUSED_PLAYBACK to Paused, STOPPED to Stopped and TRANSITIONING to Buffering. Any other
     * state, no reply or a parse error leaves Idle.
     */
    @Override
    protected Utils.PlaybackStatus getPlaybackStatus() {
        Utils.PlaybackStatus ps = Utils.PlaybackStatus.Idle;

        try {
            String result = upnp("/MediaRenderer/AVTransport/Control",
                    "urn:schemas-upnp-org:service:AVTransport:1",
                    "GetTransportInfo",
                    "<InstanceID>0</InstanceID>");
            // Same lazy creation as in the other queries, for when the constructor could not build
            // the parser.
            if (parser == null) {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                parser = factory.newPullParser();
            }
            if (result != null && parser != null) {
                parser.setInput(new ByteArrayInputStream(result.getBytes()), null);
                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG
                            && parser.getName().equals("CurrentTransportState")) {
                        String state = parser.nextText();
                        switch (state) {
                            case "PLAYING":
                                ps = Utils.PlaybackStatus.Playing;
                                break;
                            case "PAUSED_PLAYBACK":
                                ps = Utils.PlaybackStatus.Paused;
                                break;
                            case "STOPPED":
                                ps = Utils.PlaybackStatus.Stopped;
                                break;
                            case "TRANSITIONING":
                                ps = Utils.PlaybackStatus.Buffering;
                                break;
                        }
                        // This break sits outside the switch, so it ends the while loop after the
                        // first state element.
                        break;
                    }
                    eventType = parser.next();
                }
            }
        } catch (Exception ignored) {
        }

        return ps;
    }

    /**
     * Calls GetPositionInfo and stores the text of TrackURI, TrackMetaData and RelTime under those
     * names. A missing element leaves its key absent. No reply or a parse error leaves the map
     * empty, so Speaker.saveTrackStatus finds no URI and saves no track. The whole document is
     * scanned, so a repeated element keeps its last value.
     */
    @Override
    protected Map<String, String> getCurrentTrackInfo() {
        Map<String, String> res = new HashMap<>();

        try {
            String result = upnp("/MediaRenderer/AVTransport/Control",
                    "urn:schemas-upnp-org:service:AVTransport:1",
                    "GetPositionInfo",
                    "<InstanceID>0</InstanceID>");
            if (parser == null) {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                parser = factory.newPullParser();
            }
            if (result != null && parser != null) {
                parser.setInput(new ByteArrayInputStream(result.getBytes()), null);
                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        switch (parser.getName()) {
                            case "TrackURI":
                                res.put("TrackURI", parser.nextText());
                                break;
                            case "TrackMetaData":
                                res.put("TrackMetaData", parser.nextText());
                                break;
                            case "RelTime":
                                res.put("RelTime", parser.nextText());
                                break;
                        }
                    }
                    eventType = parser.next();
                }
            }
        } catch (Exception ignored) {
        }
        return res;
    }

    /**
     * Returns CurrentVolume for the Master channel as an int, or 0 when there is no reply, no such
     * element or non-numeric text.
     */
    @Override
    protected int getVolume() {
        int ret = 0;
        try {
            String result = upnp("/MediaRenderer/RenderingControl/Control",
                    "urn:schemas-upnp-org:service:RenderingControl:1",
                    "GetVolume",
                    "<InstanceID>0</InstanceID>" +
                            "<Channel>Master</Channel>");
            if (parser == null) {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                parser = factory.newPullParser();
            }
            if (result != null && parser != null) {
                String vol = null;
                parser.setInput(new ByteArrayInputStream(result.getBytes()), null);
                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    // getName is null for non-tag events such as text, so the START_TAG test must
                    // come first in the condition below.
                    String tag = parser.getName();
                    if (eventType == XmlPullParser.START_TAG && tag.equalsIgnoreCase("CurrentVolume")) {
                        vol = parser.nextText();
                        ret = Integer.parseInt(vol);
                    }
                    // Once a value is read, the scan stops at this first match.
                    if (vol != null) {
                        break;
                    }
                    eventType = parser.next();
                }
            }
        } catch (Exception ignored) {
        }
        return ret;
    }

    /**
     * vol is sent unchecked; true means only that the device replied.
     */
    @Override
    protected boolean setVolume(int vol) {
        String result = null;
        try {
            result = upnp("/MediaRenderer/RenderingControl/Control",
                    "urn:schemas-upnp-org:service:RenderingControl:1",
                    "SetVolume",
                    "<InstanceID>0</InstanceID>" +
                            "<Channel>Master</Channel>" +
                            "<DesiredVolume>" + vol + "</DesiredVolume>");
        } catch (Exception ignored) {
        }
        return result != null;
    }

    /**
     * Returns CurrentMute parsed as an int, or -1 when there is no reply, no element or no number.
     * -1 matches TrackStatus's unset value, and only 1 makes Speaker.restoreTrackStatus mute
     * again.
     */
    @Override
    protected int getMute() {
        int ret = -1;
        try {
            String result = upnp("/MediaRenderer/RenderingControl/Control",
                    "urn:schemas-upnp-org:service:RenderingControl:1",
                    "GetMute",
                    "<InstanceID>0</InstanceID>" +
                            "<Channel>Master</Channel>");
            if (parser == null) {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                parser = factory.newPullParser();
            }
            if (result != null && parser != null) {
                parser.setInput(new ByteArrayInputStream(result.getBytes()), null);
                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG
                            && parser.getName().equals("CurrentMute")) {
                        ret = Integer.parseInt(parser.nextText());
                        break;
                    }
                    eventType = parser.next();
                }
            }
        } catch (Exception ignored) {
        }
        return ret;
    }

    /**
     * The boolean concatenates as the text true or false.
     */
    @Override
    protected boolean setMute(boolean mute) {
        String result = null;
        try {
            result = upnp("/MediaRenderer/RenderingControl/Control",
                    "urn:schemas-upnp-org:service:RenderingControl:1",
                    "SetMute", "<InstanceID>0</InstanceID>" +
                            "<Channel>Master</Channel>" +
                            "<DesiredMute>" + mute + "</DesiredMute>");
        } catch (Exception ignored) {
        }
        return result != null;
    }

}

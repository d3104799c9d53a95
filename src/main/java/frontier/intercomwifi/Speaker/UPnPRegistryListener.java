/*
 * Finds speakers on the local network through UPnP discovery and adds them to the shared speaker
 * map in Utils, refreshing the activity's lists as they arrive. Binding the UPnP service registers
 * this listener with UPnPManager, and Cling then reports each remote device through
 * remoteDeviceAdded. Generic renderers become UPnPSpeaker entries. Sonos devices are queried for
 * their zone-group state, and each member listed there becomes a SonosSpeaker. discoverSpeakers
 * starts a search and checks the map two seconds later, waiting while a zone-group reply is still
 * being parsed and searching again while the map is empty.
 */
package frontier.intercomwifi.Speaker;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import frontier.intercomwifi.Activity.MainActivity;
import frontier.intercomwifi.Program;
import frontier.intercomwifi.R;
import frontier.intercomwifi.Utils;

import java.io.ByteArrayInputStream;
import java.util.Map;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.DeviceIdentity;
import org.fourthline.cling.model.meta.ModelDetails;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.UDAServiceId;
import org.fourthline.cling.model.types.UDAServiceType;
import org.fourthline.cling.registry.DefaultRegistryListener;
import org.fourthline.cling.registry.Registry;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Holds the activity that receives UI updates, the binding state and one XML parser reused for
 * every zone-group reply.
 */
public class UPnPRegistryListener extends DefaultRegistryListener {

    /**
     * True only while a bindService call has reported success and stopUPnPService has not yet run,
     * so that unbinding happens at most once.
     */
    private boolean serviceBinded = false;
    private MainActivity activity = null;
    /**
     * Shared by all zone-group replies, which read it only while holding this object's lock.
     */
    private XmlPullParser parser = null;

    /**
     * When bound, hands the service to UPnPManager and registers this listener there;
     * disconnecting reverses both steps in the opposite order.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is assumed to be the service's local binder, so the service has to run in
            // this process.
            UPnPService.LocalBinder lb = (UPnPService.LocalBinder) service;

            UPnPManager.getInstance().setUpnpService(lb.getService());
            UPnPManager.getInstance().addListener(UPnPRegistryListener.this);
        }

        public void onServiceDisconnected(ComponentName className) {
            UPnPManager.getInstance().removeListener(UPnPRegistryListener.this);
            UPnPManager.getInstance().setUpnpService(null);
        }
    };

    /**
     * If the parser cannot be created here the field stays null, and the first zone-group reply
     * tries to create it again.
     */
    public UPnPRegistryListener(MainActivity activity) {

        this.activity = activity;

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            parser = factory.newPullParser();
        } catch (Exception e) {
        }
    }

    @Override
    public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
        deviceAdded(device);
    }

    /**
     * resume is true only on an outside call; the retry below passes false, so resumeSearch runs
     * once per outside call while searchAllDevices runs on every pass.
     */
    public void discoverSpeakers(boolean resume) {

        Utils.discovering = true;

        activity.showLoading(true);

        if (resume) {
            UPnPManager.getInstance().resumeSearch();
        }
        UPnPManager.getInstance().searchAllDevices();

        // The task runs on the main thread after 2000 ms, and the wait loop below blocks that
        // thread in 100 ms steps while a zone-group reply is being parsed.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {

            while(Utils.discoveryProcessing) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignored) {}
            }
            // if no device is discovered, then retry once again
            if (!Utils.allSpeakers.isEmpty()) {
                // Copies each stored model name onto its speaker by UDN before the model table is
                // saved.
                for (Map.Entry<String, Speaker> speakerEntry : Utils.allSpeakers.entrySet()) {
                    String udn = speakerEntry.getKey();
                    Speaker speaker = speakerEntry.getValue();
                    if (Utils.deviceModels.containsKey(udn)) {
                        speaker.model = Utils.deviceModels.get(udn);
                    }
                }

                Program.saveMap(activity.getString(R.string.key_device_models), Utils.deviceModels);

                activity.updateSpeakerList();

                activity.showLoading(false);
                Utils.discovering = false;
            }
            else {
                // Starts another full pass, which shows loading again and posts a new 2000 ms
                // check, so discovering stays true until at least one speaker is found.
                discoverSpeakers(false);
            }

        }, 2000);
    }

    public void startUPnPService() {
        // bindService reports whether the binding was requested; the connection callback runs
        // later, and only then does this listener start to receive devices.
        serviceBinded = activity.bindService(new Intent(activity, UPnPService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public void stopUPnPService() {
        if(serviceBinded) {
            serviceBinded = false;
            // Unbinding does not call onServiceDisconnected, so its cleanup runs here.
            serviceConnection.onServiceDisconnected(null);
            try {
                activity.unbindService(serviceConnection);
            } catch (IllegalArgumentException ignored) {}
        }
    }

    /**
     * Records the model, then adds the device unless its host fails the prefix filter or its UDN
     * is already known. Sonos devices not marked hidden go through the zone-group query instead.
     * Other devices need both AVTransport and RenderingControl. Cling calls listeners on several
     * threads at once, so devices are taken one at a time.
     */
    private synchronized void deviceAdded(Device device) {

        DeviceIdentity identity = device.getIdentity();
        String udn = identity.getUdn().getIdentifierString();
        DeviceDetails details = device.getDetails();
        ModelDetails modelDetails = details.getModelDetails();
        String friendlyName = details.getFriendlyName();
        String modelName = modelDetails.getModelName();

        // The first model name seen for a UDN is kept, and it is recorded before any filter below,
        // so devices that are later rejected still appear in the saved table.
        if (!Utils.deviceModels.containsKey(udn)) {
            Utils.deviceModels.put(udn, modelName);
        }

        String[] tokens = identity.toString().split("Descriptor: http://");
        if (tokens.length != 2)
            return;
        int end = tokens[1].indexOf("/");
        if (end <= 0)
            return;
        tokens = tokens[1].substring(0, end).split(":");
        if (tokens.length != 2)
            return;

        String host = tokens[0];
        if (Utils.ipAddressPrefix != null) {
            // The prefix may match anywhere in the host, because the test is contains and not
            // startsWith.
            if(!host.contains(Utils.ipAddressPrefix)) {
                return;
            }
        }

        if (Utils.allSpeakers.containsKey(udn))
            return;

        // discover paired speakers according the model names
        if (!Utils.pairedSpeakers) {
            // The first time a model name appears it is only recorded; the next device with the
            // same model name triggers paired-speaker detection, and so does every later one while
            // pairedSpeakers stays false.
            if (Utils.deviceModelSet.contains(modelName)) {
                Program.detectPairdSpeakers(activity, modelName);
            }
            else {
                Utils.deviceModelSet.add(modelName);
            }
        }

        // A hidden UDN skips the Sonos branch and falls through to the generic AVTransport check.
        if (!Utils.hiddenSpeakers.contains(udn)) {

            if (device.getDisplayString().toLowerCase().contains("sonos")) {
                Service serviceSonos = device.findService(new UDAServiceId("ZoneGroupTopology"));
                if (serviceSonos == null)
                    return;

                getSonosSpeakers(serviceSonos);
                return;
            }
        }

        Service serviceAVT = device.findService(new UDAServiceType("AVTransport"));
        Service serviceRC = device.findService(new UDAServiceType("RenderingControl"));
        if (serviceAVT == null || serviceRC == null)
            return;

        UPnPSpeaker speaker = new UPnPSpeaker(friendlyName, modelName, serviceAVT, serviceRC);

        // A saved rename replaces the friendly name reported by the device.
        if (Utils.renamedSpeakers.containsKey(udn)) {
            speaker.name = Utils.renamedSpeakers.get(udn);
        }

        Utils.allSpeakers.put(udn, speaker);
        activity.updateConnectAll();
        activity.updateSpeakerList();
    }

    /**
     * Sends GetZoneGroupState to the device asynchronously. Speakers are added from the reply
     * callback, not by the time this method returns.
     */
    private void getSonosSpeakers(Service ZoneGroupTopology) {

        // Control point
        ControlPoint controlPoint = UPnPManager.getInstance().getControlPoint();
        // With no control point nothing is sent, and discoveryProcessing is left as it was.
        if (controlPoint == null) return;
        controlPoint.execute(new GetZoneGroupState(ZoneGroupTopology) {

            @Override
            public void received(ActionInvocation invocation, String groupState) {
                if (groupState == null)
                    return;

                // Replies come on several threads and share one parser, so they are read one at
                // a time.
                synchronized (UPnPRegistryListener.this) { try {
                    // Covers the case where the constructor failed to create the parser.
                    if (parser == null) {
                        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                        factory.setNamespaceAware(true);
                        parser = factory.newPullParser();
                    }
                    if (parser == null)
                        return;

                    // getBytes uses the platform default charset, and the null encoding lets the
                    // parser detect the encoding from the document.
                    parser.setInput(new ByteArrayInputStream(groupState.getBytes()), null);
                    int eventType = parser.getEventType();

                    String udn, name, url, zoneBridge, bInvisible;

                    // The flag makes discoverSpeakers wait. It is cleared when the document has
                    // been read, or when reading it throws.
                    Utils.discoveryProcessing = true;

                    while (eventType != XmlPullParser.END_DOCUMENT) {

                        String tag = parser.getName();

                        if (eventType == XmlPullParser.START_TAG) {
                            if (tag.equalsIgnoreCase("ZoneGroupMember")) {
                                // A member needs UUID, ZoneName and Location; a member missing any
                                // of them is skipped.
                                udn = parser.getAttributeValue(null, "UUID");
                                name = parser.getAttributeValue(null, "ZoneName");
                                url = parser.getAttributeValue(null, "Location");

                                if (udn == null || name == null || url == null) {
                                    eventType = parser.next();
                                    continue;
                                }

                                // An already known UDN ends the whole loop, not just this member,
                                // so members listed after it in the same reply are not read.
                                if (Utils.allSpeakers.containsKey(udn))
                                    break;

                                zoneBridge = parser.getAttributeValue(null, "IsZoneBridge");

                                // Zone bridges and members marked invisible, both flagged by an
                                // attribute value of "1", are skipped.
                                if (zoneBridge != null && zoneBridge.equals("1")) {
                                    eventType = parser.next();
                                    continue;
                                }

                                bInvisible = parser.getAttributeValue(null, "Invisible");
                                if (bInvisible != null && bInvisible.equals("1")) {
                                    eventType = parser.next();
                                    continue;
                                }

                                // Drops the first 7 and last 27 characters of Location and expects
                                // what remains to be host:port. A shorter value makes substring
                                // throw, and the outer catch then clears the flag.
                                url = url.substring(7, url.length()-27);

                                String[] tokens = url.split(":");
                                if (tokens.length == 2) {

                                    // A port that is not a number throws NumberFormatException,
                                    // which also ends parsing through the outer catch.
                                    SonosSpeaker speaker = new SonosSpeaker(tokens[0], Integer.parseInt(tokens[1]), name);

                                    if (Utils.renamedSpeakers.containsKey(udn)) {
                                        speaker.name = Utils.renamedSpeakers.get(udn);
                                    }

                                    // This thread already holds the same monitor, so the nested
                                    // lock is re-entered without blocking.
                                    synchronized (UPnPRegistryListener.this) { Utils.allSpeakers.put(udn, speaker); }
                                    activity.updateConnectAll();
                                    activity.updateSpeakerList();
                                }
                            }
                        }

                        eventType = parser.next();
                    }

                    Utils.discoveryProcessing = false;

                } catch (Exception ignored) { Utils.discoveryProcessing = false; } }
            }

            // A failed query adds no speakers and leaves discoveryProcessing unchanged.
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String errorMessage) {

            }
        });
    }
}

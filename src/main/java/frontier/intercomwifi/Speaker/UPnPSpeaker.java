/*
 * Controls one UPnP media renderer through its AVTransport and RenderingControl services using
 * Cling action callbacks. Each operation gets the control point from UPnPManager, executes one
 * action, and blocks for up to two seconds on the returned Future. The callback writes the result
 * into a single-element array. If there is no control point, the action fails or the wait ends,
 * the method returns the array's initial value: false, -1, Idle or an empty map. Compound
 * operations chain actions from inside success callbacks. Setting a URI is followed by play, and
 * restoring is followed by a seek and then a play or pause.
 */
package frontier.intercomwifi.Speaker;

import frontier.intercomwifi.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.text.StringEscapeUtils;
import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.model.action.ActionArgumentValue;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.support.avtransport.callback.GetTransportInfo;
import org.fourthline.cling.support.avtransport.callback.Pause;
import org.fourthline.cling.support.avtransport.callback.Play;
import org.fourthline.cling.support.avtransport.callback.Seek;
import org.fourthline.cling.support.avtransport.callback.SetAVTransportURI;
import org.fourthline.cling.support.model.TransportInfo;
import org.fourthline.cling.support.renderingcontrol.callback.GetMute;
import org.fourthline.cling.support.renderingcontrol.callback.GetVolume;
import org.fourthline.cling.support.renderingcontrol.callback.SetMute;
import org.fourthline.cling.support.renderingcontrol.callback.SetVolume;

/**
 * Keeps the two services found at discovery. All transport actions go to AVTransport, and volume
 * and mute actions go to RenderingControl.
 */
public class UPnPSpeaker extends Speaker {

    private final Service serviceAVTransport;
    private final Service serviceRenderingControl;

    /**
     * Starts inactive with an empty TrackStatus, which the Speaker base class uses.
     */
    UPnPSpeaker(String name, String model, Service serviceAVTransport, Service serviceRenderingControl) {

        this.name = name;
        this.model = model;
        active = false;

        this.serviceAVTransport = serviceAVTransport;
        this.serviceRenderingControl = serviceRenderingControl;
        preTrackStatus = new TrackStatus();
    }

    /**
     * Returns true only if SetAVTransportURI succeeds and the nested Play inside its callback also
     * reports success. The metadata is sent as given, unlike in restore, where it is XML-escaped
     * first.
     */
    @Override
    public boolean play(String url, String metaData) {
        // Control point
        ControlPoint controlPoint = UPnPManager.getInstance().getControlPoint();
        if (controlPoint == null) return false;

        // A one-element array lets the anonymous callback, which may run on another thread, store
        // a result that this method can read, because captured locals must be effectively final.
        final boolean[] isSuccess = {false};
        Future future = controlPoint.execute(new SetAVTransportURI(serviceAVTransport, url, metaData) {
            @Override
            public void success(ActionInvocation invocation) {

                isSuccess[0] = play();
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {

            }
        });
        try {
            // A timeout, an interruption or an execution error is swallowed, and the method
            // returns whatever the callback has stored so far.
            future.get(2, TimeUnit.SECONDS);
        } catch (Exception e) {}

        return isSuccess[0];
    }

    @Override
    public boolean pause() {

        // Control point
        ControlPoint controlPoint = UPnPManager.getInstance().getControlPoint();
        if (controlPoint == null) return false;

        final boolean[] isSuccess = {false};
        Future future = controlPoint.execute(new Pause(serviceAVTransport) {
            @Override
            public void success(ActionInvocation invocation) {
                // Calls the superclass handler before marking success.
                super.success(invocation);
                isSuccess[0] = true;
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {}
        });
        try {
            future.get(2, TimeUnit.SECONDS);
        } catch (Exception e) {}

        return isSuccess[0];
    }

    /**
     * Resumes the media already set on the transport. It is also called from the success callbacks
     * of the URI and Seek actions.
     */
    private boolean play() {
        // Control point
        ControlPoint controlPoint = UPnPManager.getInstance().getControlPoint();
        if (controlPoint == null) return false;

        final boolean[] isSuccess = {false};
        Future future = controlPoint.execute(new Play(serviceAVTransport) {
            @Override
            public void success(ActionInvocation invocation) {
                isSuccess[0] = true;
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {}
        });
        try {
            future.get(2, TimeUnit.SECONDS);
        } catch (Exception e) {}

        return isSuccess[0];
    }

    /**
     * After a successful Seek, plays or pauses according to bPlay, so the result reports both
     * steps. The time string is passed to Seek unchanged.
     */
    private boolean seek(String time, boolean bPlay) {
        // Control point
        ControlPoint controlPoint = UPnPManager.getInstance().getControlPoint();
        if (controlPoint == null) return false;

        final boolean[] isSuccess = {false};
        Future future = controlPoint.execute(new Seek(serviceAVTransport, time) {
            @Override
            public void success(ActionInvocation invocation) {

                if (bPlay) isSuccess[0] = play();
                else isSuccess[0] = pause();
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {}
        });
        try {
            future.get(2, TimeUnit.SECONDS);
        } catch (Exception e) {}

        return isSuccess[0];
    }

    /**
     * Puts back earlier playback. The URI is set with XML 1.1-escaped metadata, then the saved
     * position is restored unless time is the "NOT_IMPLEMENTED" marker, and playback ends playing
     * or paused according to bPlay.
     */
    @Override
    protected boolean restore(String url, String metaData, String time, boolean bPlay) {

        // Control point
        ControlPoint controlPoint = UPnPManager.getInstance().getControlPoint();
        if (controlPoint == null) return false;

        final boolean[] isSuccess = {false};

        Future future = controlPoint.execute(new SetAVTransportURI(serviceAVTransport, url, StringEscapeUtils.escapeXml11(metaData)) {
            @Override
            public void success(ActionInvocation invocation) {

                // With this marker there is no position to seek to, so playback is only resumed or
                // paused.
                if (time.equals("NOT_IMPLEMENTED")) {
                    if (bPlay) isSuccess[0] = play();
                    else isSuccess[0] = pause();
                }
                else {
                    isSuccess[0] = seek(time, bPlay);
                }
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {}
        });
        try {
            future.get(2, TimeUnit.SECONDS);
        } catch (Exception e) {}

        return isSuccess[0];
    }

    @Override
    protected Utils.PlaybackStatus getPlaybackStatus() {

        // Defaults to Idle, which is also the result for transport states the switch does not
        // list, such as STOPPED.
        final Utils.PlaybackStatus[] playbackStatus = {Utils.PlaybackStatus.Idle};

        // Control point
        ControlPoint controlPoint = UPnPManager.getInstance().getControlPoint();
        if (controlPoint == null) return playbackStatus[0];

        Future future = controlPoint.execute(new GetTransportInfo(serviceAVTransport) {
            @Override
            public void received(ActionInvocation actionInvocation, TransportInfo transportInfo) {

                switch (transportInfo.getCurrentTransportState()) {

                    case PLAYING:
                        playbackStatus[0] = Utils.PlaybackStatus.Playing;
                        break;

                    case PAUSED_PLAYBACK:
                        playbackStatus[0] = Utils.PlaybackStatus.Paused;
                        break;

                    case NO_MEDIA_PRESENT:
                        playbackStatus[0] = Utils.PlaybackStatus.Stopped;
                        break;

                    case TRANSITIONING:
                        playbackStatus[0] = Utils.PlaybackStatus.Buffering;
                        break;
                }
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {

            }
        });
        try {
            future.get(2, TimeUnit.SECONDS);
        } catch (Exception e) {}

        return playbackStatus[0];
    }

    @Override
    protected Map<String, String> getCurrentTrackInfo() {

        Map<String, String> currentTrackInfo = new HashMap<>();

        // Control point
        ControlPoint controlPoint = UPnPManager.getInstance().getControlPoint();
        if (controlPoint == null) return currentTrackInfo;

        // Fills only the keys TrackURI, TrackMetaData and RelTime, and only those the reply holds
        // with non-null values, each stored as the argument's toString. Callers must allow for an
        // empty map.
        Future future = controlPoint.execute(new GetPositionInformation(serviceAVTransport) {
            @Override
            public void success(ActionInvocation invocation) {

                Map<String, ActionArgumentValue> outputMap = invocation.getOutputMap();

                if(outputMap.containsKey("TrackURI")) {
                    ActionArgumentValue argumentValue = outputMap.get("TrackURI");
                    if(argumentValue != null) {
                        currentTrackInfo.put("TrackURI", argumentValue.toString());
                    }
                }

                if(outputMap.containsKey("TrackMetaData")) {
                    ActionArgumentValue argumentValue = outputMap.get("TrackMetaData");
                    if(argumentValue != null) {
                        currentTrackInfo.put("TrackMetaData", argumentValue.toString());
                    }
                }

                if(outputMap.containsKey("RelTime")) {
                    ActionArgumentValue argumentValue = outputMap.get("RelTime");
                    if(argumentValue != null) {
                        currentTrackInfo.put("RelTime", argumentValue.toString());
                    }
                }
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {

            }
        });
        try {
            future.get(2, TimeUnit.SECONDS);
        } catch (Exception e) {}

        return currentTrackInfo;
    }

    @Override
    protected int getVolume() {

        // Control point
        ControlPoint controlPoint = UPnPManager.getInstance().getControlPoint();
        if (controlPoint == null) return -1;

        // Stays -1 when no volume arrives, so -1 means unknown rather than a real level.
        final int[] volumeVal = {-1};
        Future future = controlPoint.execute(new GetVolume(serviceRenderingControl) {

            @Override
            public void received(ActionInvocation invocation, int volume) {
                volumeVal[0] = volume;
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {}
        });
        try {
            future.get(2, TimeUnit.SECONDS);
        } catch (Exception e) {}

        return volumeVal[0];
    }

    @Override
    protected boolean setVolume(int volume) {

        // Control point
        ControlPoint controlPoint = UPnPManager.getInstance().getControlPoint();
        if (controlPoint == null) return false;

        final boolean[] isSuccess = {false};
        // The volume is passed to SetVolume without a range check, so any limits are enforced by
        // the action or the device.
        Future future = controlPoint.execute(new SetVolume(serviceRenderingControl, volume) {
            @Override
            public void success(ActionInvocation invocation) {

                isSuccess[0] = true;
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {}
        });
        try {
            future.get(2, TimeUnit.SECONDS);
        } catch (Exception e) {}

        return isSuccess[0];
    }

    @Override
    protected int getMute() {

        // Control point
        ControlPoint controlPoint = UPnPManager.getInstance().getControlPoint();
        if (controlPoint == null) return -1;

        // Encodes mute as 1 for muted, 0 for unmuted and -1 when no answer arrives.
        final int[] muteVal = {-1};
        Future future = controlPoint.execute(new GetMute(serviceRenderingControl) {

            @Override
            public void received(ActionInvocation invocation, boolean mute) {
                muteVal[0] = mute ? 1 : 0;
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {}
        });
        try {
            future.get(2, TimeUnit.SECONDS);
        } catch (Exception e) {}

        return muteVal[0];
    }

    @Override
    protected boolean setMute(boolean mute) {

        // Control point
        ControlPoint controlPoint = UPnPManager.getInstance().getControlPoint();
        if (controlPoint == null) return false;

        final boolean[] isSuccess = {false};
        // Reports true only when the device confirms SetMute within the two-second wait.
        Future future = controlPoint.execute(new SetMute(serviceRenderingControl, mute) {
            @Override
            public void success(ActionInvocation invocation) {

                isSuccess[0] = true;
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {}
        });
        try {
            future.get(2, TimeUnit.SECONDS);
        } catch (Exception e) {}

        return isSuccess[0];
    }
}

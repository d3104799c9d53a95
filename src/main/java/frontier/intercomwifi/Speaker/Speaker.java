/*
 * Defines a speaker whose playback can be interrupted and put back. saveTrackStatus records state,
 * volume, mute and the current track in preTrackStatus, pausing the speaker if it is playing or
 * buffering. restoreTrackStatus reapplies those values and resets the record. Subclasses supply
 * the device calls. Save must come before restore, which acts only on what save stored. Speakers
 * sort by name, then by model.
 */
package frontier.intercomwifi.Speaker;

import frontier.intercomwifi.Utils;

import java.util.Map;

/**
 * @noinspection unused
 */
@SuppressWarnings({"RedundantIfStatement", "ReplaceNullCheck", "BooleanMethodIsAlwaysInverted"})
public abstract class Speaker implements Comparable<Speaker> {
    public String name;
    public String model;
    public boolean active;
    TrackStatus preTrackStatus;

    public abstract boolean play(String track, String meta);

    public abstract boolean pause();

    public void saveTrackStatus() {
        Utils.PlaybackStatus ps = getPlaybackStatus();
        this.preTrackStatus.playbackStatus = ps;
        if (ps == Utils.PlaybackStatus.Playing || ps == Utils.PlaybackStatus.Buffering)
            pause();
        this.preTrackStatus.volumeVal = getVolume();
        this.preTrackStatus.muteVal = getMute();
        Map<String, String> track = getCurrentTrackInfo();
        String uri = track.get("TrackURI");
        String meta = track.get("TrackMetaData");
        String time = track.get("RelTime");
        // These defaults are what restore relies on: empty metadata, and NOT_IMPLEMENTED to mean
        // there is no position to seek to.
        if (meta == null) {
            meta = "";
        }
        if (time == null) {
            time = "NOT_IMPLEMENTED";
        }
        if (uri != null) {
            // A URI with one of these paths is not saved, so the earlier saved track stays. State,
            // volume and mute were already overwritten above.
            if (uri.contains("/start_tone.") || uri.contains("/recording.")
                    || uri.contains("/message.")) {
                return;
            }
            this.preTrackStatus.track = uri;
            this.preTrackStatus.metaData = meta;
            this.preTrackStatus.time = time;
        }
    }

    public void restoreTrackStatus() {
        pause();
        // -1 means the volume was not captured, so it is left alone.
        if (preTrackStatus.volumeVal >= 0) {
            setVolume(preTrackStatus.volumeVal);
        }
        if (preTrackStatus.muteVal == 1) {
            setMute(true);
        }
        // Empty means no track was saved. Playback resumes only if the speaker was Playing or
        // Buffering at save time.
        if (!preTrackStatus.track.equals("")) {
            restore(preTrackStatus.track, preTrackStatus.metaData, preTrackStatus.time,
                    preTrackStatus.playbackStatus == Utils.PlaybackStatus.Playing
                            || preTrackStatus.playbackStatus == Utils.PlaybackStatus.Buffering);
        }
        // Resets to TrackStatus's initial values, so a second restore without a new save only
        // pauses.
        preTrackStatus.track = "";
        preTrackStatus.metaData = "";
        preTrackStatus.time = "NOT_IMPLEMENTED";
        preTrackStatus.playbackStatus = Utils.PlaybackStatus.Idle;
        preTrackStatus.volumeVal = -1;
        preTrackStatus.muteVal = -1;
    }

    protected abstract boolean restore(String track, String meta, String time, boolean play);

    protected abstract Utils.PlaybackStatus getPlaybackStatus();

    protected abstract Map<String, String> getCurrentTrackInfo();

    protected abstract int getVolume();

    protected abstract boolean setVolume(int vol);

    protected abstract int getMute();

    protected abstract boolean setMute(boolean mute);

    public void setVolumeMuteStatus(int vol) {
        setVolume(vol);
        setMute(false);
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public int compareTo(Speaker o) {
        // A null name on either side makes the two compare equal; model must be non-null when the
        // names match.
        if (name != null && o.name != null) {
            if (name.equals(o.name)) {
                return model.compareTo(o.model);
            } else return name.compareTo(o.name);
        }
        return 0;
    }
}

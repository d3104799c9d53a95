/*
 * Holds one saved speaker state; the constructor's empty strings, NOT_IMPLEMENTED, Idle and -1 all
 * mean nothing has been saved.
 */
package frontier.intercomwifi.Speaker;

import frontier.intercomwifi.Utils;

class TrackStatus {
    String track;
    String metaData;
    String time;
    Utils.PlaybackStatus playbackStatus;
    int volumeVal;
    int muteVal;

    TrackStatus() {
        track = "";
        metaData = "";
        time = "NOT_IMPLEMENTED";
        playbackStatus = Utils.PlaybackStatus.Idle;
        volumeVal = -1;
        muteVal = -1;
    }
}

// Stand-in for Cling's TransportState: the AVTransport TransportState values; CUSTOM for any other.
package org.fourthline.cling.support.model;

public enum TransportState {
    STOPPED, PLAYING, TRANSITIONING, PAUSED_PLAYBACK, PAUSED_RECORDING, RECORDING, NO_MEDIA_PRESENT, CUSTOM;

    public static TransportState valueOrCustomOf(String state) {
        for (TransportState value : values()) {
            if (value.name().equals(state)) return value;
        }
        return CUSTOM;
    }
}

// Stand-in for Cling's TransportInfo: the transport state a GetTransportInfo call returned.
package org.fourthline.cling.support.model;

public class TransportInfo {
    private final TransportState currentTransportState;

    public TransportInfo(String currentTransportState) {
        this.currentTransportState = TransportState.valueOrCustomOf(currentTransportState);
    }

    public TransportState getCurrentTransportState() {
        return currentTransportState;
    }
}

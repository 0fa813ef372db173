/*
 * Holds the tracking token returned for an append; the private no-argument constructor sets it to
 * zero.
 */
package io.obrelia.eventstore.web;

public class AppendEventMessagesResponse {
    final long trackingToken;

    private AppendEventMessagesResponse(){
        this.trackingToken = 0;
    }

    public AppendEventMessagesResponse(long trackingToken) {
        this.trackingToken = trackingToken;
    }

    public long getTrackingToken() {
        return trackingToken;
    }
}

/*
 * Carries one transaction's token, version and events. The array is kept by reference, not copied,
 * and getNrOfEvents is simply its length.
 */
package io.obrelia.eventstore.event;

import io.obrelia.eventstore.grpc.ProtobufEventMessage;

public class TransactionMessageWithToken {
    private final long token;
    private final int version;
    private final ProtobufEventMessage[] events;

    public TransactionMessageWithToken(long token, int version, ProtobufEventMessage[] events) {
        this.token = token;
        this.events = events;
        this.version = version;
    }

    public long getToken() {
        return token;
    }

    public int getVersion() {
        return version;
    }

    public ProtobufEventMessage[] getEvents() {
        return events;
    }

    public int getNrOfEvents() {
        return events.length;
    }
}

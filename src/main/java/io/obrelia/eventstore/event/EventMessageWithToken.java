/*
 * Pairs an event message with its token and an int file position. The two-argument constructor
 * fills the position with -1; DistributedTransactionManager.onComplete uses it when handing
 * confirmed events to consumers.
 */
package io.obrelia.eventstore.event;

public class EventMessageWithToken {
    private final EventMessage eventMessage;
    private final long token;
    private final int positionInFile;

    public EventMessageWithToken(EventMessage eventMessage, long token, int positionInFile) {
        this.eventMessage = eventMessage;
        this.token = token;
        this.positionInFile = positionInFile;
    }

    public EventMessageWithToken(EventMessage eventMessage, long token) {
        this(eventMessage, token, -1);
    }

    public EventMessage getEventMessage() {
        return eventMessage;
    }

    public long getToken() {
        return token;
    }

    public int getPositionInFile() { return positionInFile; }
}

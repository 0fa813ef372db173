package io.obrelia.eventstore.grpc;

import io.obrelia.eventstore.event.AbstractSegmentStorage;
import io.obrelia.eventstore.event.ContextManager;
import io.obrelia.eventstore.event.EventMessageWithToken;

import java.io.IOException;
import java.util.Iterator;

import org.slf4j.Logger;

/**
 * Streams events to one client from its tracking token: first the stored events, segment by
 * segment, then the live events. The stream pauses when the client has no permits left and goes
 * on when it grants more. The controller's token check makes sure no event is sent twice.
 */
public abstract class AbstractGrpcStreamingStorage {

    private static final String CONTEXT = ContextManager.DEFAULT;
    private final AbstractSegmentStorage segmentStorage;

    public AbstractGrpcStreamingStorage(AbstractSegmentStorage segmentStorage) {
        this.segmentStorage = segmentStorage;
    }

    public void stream(EventStreamController eventStreamController) throws IOException {
        eventStreamController.setProcessingBacklog(true);
        if (sendStoredEvents(eventStreamController)) {
            // Live events are sent from here on. What was stored while switching is read once more.
            eventStreamController.setProcessingBacklog(false);
            sendStoredEvents(eventStreamController);
        }
    }

    /**
     * Returns false when the stream stopped before the last stored event, for lack of permits.
     */
    private boolean sendStoredEvents(EventStreamController eventStreamController) {
        long segment = segmentStorage.getSegmentFor(CONTEXT, eventStreamController.getConnectionToken().get());
        long lastSegment = -1L;
        while (segment > lastSegment) {
            lastSegment = segment;
            Iterator<EventMessageWithToken> events = segmentStorage
                    .getEvents(CONTEXT, segment, eventStreamController.getConnectionToken().get()).iterator();
            while (events.hasNext()) {
                if (!eventStreamController.sendEvent(events.next())) {
                    getLog().debug("No permits left at token {}", eventStreamController.getConnectionToken().get());
                    return false;
                }
            }
            segment = segmentStorage.getSegmentFor(CONTEXT, eventStreamController.getConnectionToken().get());
        }
        return true;
    }

    /**
     * Called when a client closes its stream; a stream that is still sending stops at its next
     * send, as the closed call refuses it.
     */
    public void stop() {
        getLog().debug("Event stream closed");
    }

    protected abstract Logger getLog();
}

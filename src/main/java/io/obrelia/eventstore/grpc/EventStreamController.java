/*
 * Controls the delivery of events to one streaming subscriber. It counts permits granted by the
 * client and keeps the token of the next event the subscriber expects. Both the backlog producer
 * and the live listener call sendEvent, and the token check lets each token through only once and
 * in order. A permit count of zero or less at construction switches to direct mode, which has no
 * limit. addPermits calls the producer again when the permits had run out.
 */
package io.obrelia.eventstore.grpc;

import io.obrelia.eventstore.event.EventMessageWithToken;
import io.grpc.StatusRuntimeException;
import io.grpc.stub.StreamObserver;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventStreamController {

    private final StreamObserver<EventWithToken> streamObserver;
    /**
     * The next token this connection expects. It advances by one for each accepted event, and the
     * getter exposes it so the producer knows where to resume.
     */
    private final AtomicLong connectionToken;
    private final Consumer<EventStreamController> eventStreamProducer;
    private final AtomicLong permitsLeft = new AtomicLong();
    private final Logger log = LoggerFactory.getLogger(EventStreamController.class);
    private final boolean streamDirect;
    private volatile boolean processingBacklog;

    public EventStreamController(StreamObserver<EventWithToken> streamObserver, long connectionToken,
                                 long permits,
                                 Consumer<EventStreamController> eventStreamProducer) {
        this.streamObserver = streamObserver;
        this.connectionToken = new AtomicLong(connectionToken);
        this.eventStreamProducer = eventStreamProducer;
        // For example, permits 10 gives limited mode with 10 permits. Permits 0 gives direct mode,
        // and permitsLeft stays 0 and is never consulted.
        if (permits > 0) {
            this.permitsLeft.set(permits);
            this.streamDirect = false;
        } else {
            this.streamDirect = true;
        }
    }

    public void sendEventFromListener(
            EventMessageWithToken eventMessageWithToken) {
        // While the backlog is being read, live events are skipped. The backlog reader reaches
        // them later through the token.
        if (processingBacklog) {
            return;
        }

        sendEvent(eventMessageWithToken);


    }

    public boolean sendEvent(EventMessageWithToken eventMessageWithToken) {
        // Decrementing first reserves a permit, and a negative result means none was left. A
        // refused reservation is undone, so new permits are not spent on refused events.
        if (streamDirect || permitsLeft.decrementAndGet() >= 0) {
            // The swap succeeds only when the event carries exactly the expected token. With an
            // expected token of 5, an event with token 5 moves the expectation to 6 and is sent.
            // Token 7, or a repeated 5, is not sent.
            if (connectionToken.compareAndSet(eventMessageWithToken.getToken(),
                    eventMessageWithToken.getToken() + 1)) {

                ProtobufEventMessage eventMessage = (ProtobufEventMessage) eventMessageWithToken
                        .getEventMessage();
                EventWithToken eventWithToken = EventWithToken.newBuilder()
                        .setToken(eventMessageWithToken.getToken())
                        .setEvent(eventMessage.getEvent()).build();
                try {
                    streamObserver.onNext(eventWithToken);
                } catch (StatusRuntimeException sre) {
                    log.info("Send request failed with: {} ", sre.getMessage());
                    // Returns false so the caller stops sending to this subscriber.
                    return false;
                }
            } else {
                if (!streamDirect) {
                    // somebody else already used the permit. Restore it and return
                    this.permitsLeft.incrementAndGet();
                }
            }
        } else {
            // Undoes the reservation that pushed the count below zero.
            this.permitsLeft.incrementAndGet();
        }

        // Tells the caller whether to keep sending. In limited mode it continues only while a
        // permit remains. For example, 1 permit is spent on a send and the count reaches 0, so the
        // result is false.
        return streamDirect || permitsLeft.get() > 0;
    }

    public void addPermits(long permits) {
        if (permits == 0) {
            return;
        }
        long oldPermits = this.permitsLeft.getAndAdd(permits);
        log.info("Received new permits: {}, remaining permits was: {}, token: {}", permits,
                oldPermits, connectionToken.get());

        // For example, an old count of 0 plus 10 permits restarts the producer. An old count of 3
        // does not, because sendEvent was still reporting permits left.
        if (oldPermits <= 0) {
            eventStreamProducer.accept(this);
        }

    }

    public AtomicLong getConnectionToken() {
        return connectionToken;
    }

    public void setProcessingBacklog(boolean processingBacklog) {
        this.processingBacklog = processingBacklog;
    }

}

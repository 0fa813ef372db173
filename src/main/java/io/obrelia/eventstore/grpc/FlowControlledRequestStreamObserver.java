/*
 * Handles a client request stream that controls the flow of an outgoing event stream. The first
 * request creates an EventStreamController from its tracking token and permit count, registers it,
 * and passes it to the producer. Each later request only adds permits, and completion or error
 * unregisters.
 */
package io.obrelia.eventstore.grpc;

import io.grpc.stub.StreamObserver;

import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class FlowControlledRequestStreamObserver<T> implements StreamObserver<T> {

    private final Logger log = LoggerFactory.getLogger(FlowControlledRequestStreamObserver.class);
    /**
     * Stays true until the first onNext call; it decides between setting up the controller and
     * adding permits.
     */
    private boolean first = true;
    protected final StreamObserver<EventWithToken> responseObserver;
    private final Consumer<EventStreamController> eventStreamProducer;
    private EventStreamController eventStreamController;

    public FlowControlledRequestStreamObserver(StreamObserver<EventWithToken> responseObserver, Consumer<EventStreamController> eventStreamProducer) {
        this.responseObserver = responseObserver;
        this.eventStreamProducer = eventStreamProducer;
    }

    @Override
    public void onNext(T value) {
        if( first) {
            eventStreamController = new EventStreamController(responseObserver, getTrackingToken(value), getNumberOfPermits(value), eventStreamProducer);
            log.debug("Start channel for events starting at token {}", getTrackingToken(value));
            first = false;
            // Registered before the producer receives it, so the controller is already tracked
            // when events start to flow.
            register(eventStreamController);
            eventStreamProducer.accept(eventStreamController);
        } else {
            // Tracking tokens in later requests are ignored; for example, a follow-up request
            // carrying 10 permits only adds 10.
            eventStreamController.addPermits(getNumberOfPermits(value));
        }
    }

    protected abstract void register(EventStreamController eventStreamController);

    protected abstract void unregister();

    protected abstract long getNumberOfPermits(T value);

    protected abstract long getTrackingToken(T value);

    @Override
    public void onError(Throwable t) {
        // This can run before any onNext call, in which case no controller was ever created or
        // registered.
        unregister();
    }

    @Override
    public void onCompleted() {
        unregister();
    }
}

/*
 * Wraps one gRPC channel with helpers the tests call: appending events on a client stream and
 * returning the confirmation as a future, appending snapshots, reading an aggregate's events or
 * highest sequence number, and reading the global event stream into a queue. Closing the client
 * shuts the channel down at once, so a test can hold it in try-with-resources.
 */
package io.obrelia.eventstore;

import io.obrelia.eventstore.grpc.Confirmation;
import io.obrelia.eventstore.grpc.EventStoreGrpc;
import io.obrelia.eventstore.grpc.EventWithToken;
import io.obrelia.eventstore.grpc.GetAggregateEventsRequest;
import io.obrelia.eventstore.grpc.GetEventsRequest;
import io.obrelia.eventstore.grpc.GrpcMetadataKeys;
import io.obrelia.eventstore.grpc.ReadHighestSequenceNrRequest;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.StatusRuntimeException;
import io.grpc.stub.StreamObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * A gRPC client of the event store for the tests.
 */
public class TestClient implements AutoCloseable {

    public final ManagedChannel channel;

    public TestClient(ManagedChannel channel) {
        this.channel = channel;
    }

    public TestClient(int port) {
        // Plain text, so this connection uses no TLS.
        this(ManagedChannelBuilder.forAddress("localhost", port).usePlaintext().build());
    }

    /**
     * The sequence number also goes into the payload, so events of one aggregate carry different
     * data; the message identifier is left unset.
     */
    public static Event event(String aggregateId, long sequence) {
        return Event.newBuilder().setAggregateIdentifier(aggregateId).setAggregateSequenceNumber(sequence)
                    .setPayloadType("OrderEvent").setPayloadData("payload-" + sequence).build();
    }

    public static String errorCode(Throwable refused) {
        // Futures wrap the gRPC failure in ExecutionException, while blocking stubs throw it
        // directly. Both are unwrapped to the StatusRuntimeException whose trailers hold the code.
        // Any other throwable fails the cast.
        Throwable status = refused instanceof ExecutionException ? refused.getCause() : refused;
        return ((StatusRuntimeException) status).getTrailers().get(GrpcMetadataKeys.ERROR_CODE_KEY);
    }

    public CompletableFuture<Confirmation> append(Event... events) {
        CompletableFuture<Confirmation> confirmation = new CompletableFuture<>();
        StreamObserver<Event> request = EventStoreGrpc.newStub(channel).appendEvent(new StreamObserver<Confirmation>() {
            @Override
            public void onNext(Confirmation value) {
                // The first confirmation completes the future; complete ignores any later one.
                confirmation.complete(value);
            }

            @Override
            public void onError(Throwable t) {
                confirmation.completeExceptionally(t);
            }

            @Override
            public void onCompleted() {
            }
        });
        // All events go on the one call; onCompleted then closes the request side of the stream.
        for (Event event : events) {
            request.onNext(event);
        }
        request.onCompleted();
        return confirmation;
    }

    /**
     * Appends events 0 to count - 1 of the aggregate, in batches.
     */
    public void appendAll(String aggregateId, int count, int batchSize) throws Exception {
        // Example: count 5 and batchSize 2 send sequences 0 to 1, then 2 to 3, then 4 alone. Each
        // batch must be confirmed within ten seconds before the next one is sent.
        for (int first = 0; first < count; first += batchSize) {
            List<Event> batch = new ArrayList<>();
            for (int sequence = first; sequence < Math.min(first + batchSize, count); sequence++) {
                batch.add(event(aggregateId, sequence));
            }
            append(batch.toArray(new Event[0])).get(10, TimeUnit.SECONDS);
        }
    }

    public void appendSnapshot(Event snapshot) throws Exception {
        // Waits up to ten seconds; a refusal surfaces as ExecutionException.
        EventStoreGrpc.newFutureStub(channel).appendSnapshot(snapshot).get(10, TimeUnit.SECONDS);
    }

    public List<Event> read(String aggregateId, long initialSequence, boolean allowSnapshots) {
        List<Event> events = new ArrayList<>();
        // The blocking iterator is drained fully, so read returns only after the server ends the
        // stream.
        EventStoreGrpc.newBlockingStub(channel)
                      .listAggregateEvents(GetAggregateEventsRequest.newBuilder().setAggregateId(aggregateId)
                                                                    .setInitialSequence(initialSequence)
                                                                    .setAllowSnapshots(allowSnapshots).build())
                      .forEachRemaining(events::add);
        return events;
    }

    public long highest(String aggregateId) {
        return EventStoreGrpc.newBlockingStub(channel)
                             .readHighestSequenceNr(ReadHighestSequenceNrRequest.newBuilder().setAggregateId(aggregateId).build())
                             .getToSequenceNr();
    }

    /**
     * Opens a ListEvents stream from the token with the permits; what arrives goes to received.
     */
    public StreamObserver<GetEventsRequest> listEvents(long token, long permits, BlockingQueue<EventWithToken> received) {
        // Only one request is sent here. The returned observer lets the caller send further
        // requests or complete the call.
        StreamObserver<GetEventsRequest> requests = EventStoreGrpc.newStub(channel).listEvents(recorder(received::add));
        requests.onNext(GetEventsRequest.newBuilder().setTrackingToken(token).setNumberOfPermits(permits).build());
        return requests;
    }

    public List<EventWithToken> listAll(long token, int expected) throws InterruptedException {
        BlockingQueue<EventWithToken> received = new LinkedBlockingQueue<>();
        // Asks for ten permits more than the expected count, so the permits do not hold back the
        // last events.
        StreamObserver<GetEventsRequest> requests = listEvents(token, expected + 10L, received);
        List<EventWithToken> events = new ArrayList<>();
        EventWithToken next;
        // Stops at the expected count or after five seconds with no new event, so the list can
        // come back shorter.
        while (events.size() < expected && (next = received.poll(5, TimeUnit.SECONDS)) != null) {
            events.add(next);
        }
        // Completes the request side of the call once reading is done.
        requests.onCompleted();
        return events;
    }

    @Override
    public void close() {
        channel.shutdownNow();
    }

    /**
     * An observer that hands each message to onMessage and ignores the end of the stream.
     */
    public static <T> StreamObserver<T> recorder(Consumer<T> onMessage) {
        // Errors are dropped too, so a failed stream just stops feeding the consumer.
        return new StreamObserver<T>() {
            @Override
            public void onNext(T value) {
                onMessage.accept(value);
            }

            @Override
            public void onError(Throwable t) {
            }

            @Override
            public void onCompleted() {
            }
        };
    }
}

/*
 * Serves the event store over gRPC for the default context: it reads one aggregate's events,
 * streams all events to clients under flow control, appends event batches and snapshots, and
 * reports an aggregate's highest sequence number. Live events arrive through a consumer registered
 * once after construction, which forwards each event to every controller in activeConnections. The
 * listEvents request observers add to and remove from that shared map. Appends and snapshots go to
 * the rate-limited write storage asynchronously, and handleResponse sends the single reply once
 * storage finishes. Each operation records its duration in milliseconds in one of four histograms.
 */
package io.obrelia.eventstore.grpc;

import com.codahale.metrics.Histogram;
import com.codahale.metrics.MetricRegistry;

import io.obrelia.eventstore.Event;
import io.obrelia.eventstore.event.ContextManager;
import io.obrelia.eventstore.event.DistributedTransactionManager;
import io.obrelia.eventstore.event.ReaderByAggregateId;
import io.obrelia.eventstore.event.SegmentPositionInfo;
import io.obrelia.eventstore.event.WriteOnlyStorage;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

@Component
@DependsOn("contextManager")
public class EventStoreGrpcImpl extends EventStoreGrpc.EventStoreImplBase {

    private static final Logger log = LoggerFactory.getLogger(EventStoreGrpcImpl.class);
    /**
     * One immutable success reply, reused for every successful append and snapshot.
     */
    private static final Confirmation CONFIRMATION_SUCCESS =
            Confirmation.newBuilder().setSuccess(true).build();

    private final ReaderByAggregateId readerByAggregateId;
    private final GrpcStreamingEventStorage grpcStreamingEventStorage;
    private final WriteOnlyStorage writeOnlyStorage;
    private final DistributedTransactionManager distributedTransactionManager;

    /**
     * Keys are the response observers of open listEvents calls. It is concurrent because register
     * and unregister run on gRPC call threads while the transaction manager's consumer iterates
     * it.
     */
    private final Map<StreamObserver<EventWithToken>, EventStreamController> activeConnections = new ConcurrentHashMap<>();

    private final Histogram readTime;
    private final Histogram transactionTime;
    private final Histogram commitTime;
    private final Histogram snapshotTime;

    @Autowired
    public EventStoreGrpcImpl(ReaderByAggregateId readerByAggregateId,
                              GrpcStreamingEventStorage grpcStreamingEventStorage,
                              @Qualifier("rateLimitedStorage") WriteOnlyStorage writeOnlyStorage,
                              DistributedTransactionManager distributedTransactionManager,
                              MetricRegistry metricRegistry
    ) {
        this.readerByAggregateId = readerByAggregateId;
        this.grpcStreamingEventStorage = grpcStreamingEventStorage;
        this.writeOnlyStorage = writeOnlyStorage;
        this.distributedTransactionManager = distributedTransactionManager;
        this.readTime = metricRegistry.histogram("obrelia.eventstore.aggregateReader");
        this.transactionTime = metricRegistry.histogram("obrelia.storage.transactionTime");
        this.commitTime = metricRegistry.histogram("obrelia.storage.commitTime");
        this.snapshotTime = metricRegistry.histogram("obrelia.storage.snapshotTime");
    }

    @PostConstruct
    private void init() {
        // Runs after injection, so every field is set. Each event committed in the default context
        // goes to every open stream. A controller that is reading its backlog drops the event in
        // sendEventFromListener.
        distributedTransactionManager.registerConsumer(ContextManager.DEFAULT,
                eventMessageWithToken -> activeConnections.forEach(
                        (k, v) -> v.sendEventFromListener(
                                eventMessageWithToken)));
    }

    @Override
    public void listAggregateEvents(GetAggregateEventsRequest request, StreamObserver<Event> responseObserver) {

        try {
            // Events go to the client one by one as the reader produces them, and the read time is
            // recorded only when this branch runs. onCompleted is sent either way.
            if (request.getAggregateId() != null) {
                long before = System.currentTimeMillis();
                readerByAggregateId.streamAggregateEvents(ContextManager.DEFAULT, request.getAggregateId(), request.getInitialSequence(),
                        request.getAllowSnapshots(), event -> responseObserver.onNext(((ProtobufEventMessage) event.getEventMessage()).getEvent()));
                readTime.update(System.currentTimeMillis() - before);
            }
            responseObserver.onCompleted();
        } catch (Exception ex) {
            // Any failure during the read or the per-event onNext lands here, possibly after some
            // events were already sent. The stream then ends with onError.
            log.info("ListAggregateEvents failed for {} - {}", request, ex.getMessage());
            responseObserver.onError(GrpcExceptionBuilder.build(ex));
        }
    }


    @Override
    public StreamObserver<GetEventsRequest> listEvents(
            StreamObserver<EventWithToken> responseObserver) {
        // The lambda is the producer that each EventStreamController calls when it needs its
        // backlog read, for example when addPermits finds the permits exhausted. An IOException
        // from the storage ends the client stream with an error.
        return new FlowControlledRequestStreamObserver<GetEventsRequest>(responseObserver,
                (eventStreamController) -> {
                    try {
                        grpcStreamingEventStorage.stream(eventStreamController);
                    } catch (IOException e) {
                        responseObserver.onError(GrpcExceptionBuilder.build(e));
                    }
                }
        ) {

            @Override
            protected long getNumberOfPermits(GetEventsRequest request) {
                return request.getNumberOfPermits();
            }

            @Override
            protected long getTrackingToken(GetEventsRequest request) {
                return request.getTrackingToken();
            }

            @Override
            protected void register(EventStreamController eventStreamController) {
                // putIfAbsent keeps the first controller registered for an observer. A second
                // registration for the same observer is ignored.
                activeConnections.putIfAbsent(this.responseObserver, eventStreamController);
            }

            @Override
            protected void unregister() {
                // The observer is removed before the storage stops, so the listener consumer no
                // longer reaches this stream.
                activeConnections.remove(this.responseObserver);
                grpcStreamingEventStorage.stop();
            }
        };
    }

    @Override
    public StreamObserver<Event> appendEvent(StreamObserver<Confirmation> responseObserver) {

        // A separate collector per call buffers the client's events. Nothing is stored until the
        // client completes its stream.
        return new EventCollector(responseObserver);
    }


    @Override
    public void appendSnapshot(Event request,
                               StreamObserver<Confirmation> responseObserver) {
        long before = System.currentTimeMillis();
        // The snapshot is stored asynchronously. The reply and the timing happen on whichever
        // thread completes the future.
        // Composed on a completed future, so a refusal thrown by the storage fails the future.
        CompletableFuture<Long> result = CompletableFuture.completedFuture(request)
                .thenCompose(snapshot -> writeOnlyStorage.storeSnapshots(ContextManager.DEFAULT, new ProtobufEventMessage(snapshot)));
        result.whenComplete((token, e) ->  {
            handleResponse(responseObserver, e);
            snapshotTime.update(System.currentTimeMillis() - before);
        });

    }

    /**
     * Used by both the snapshot path and the append path. It sends exactly one terminal signal:
     * onError with the failure converted by GrpcExceptionBuilder, or the success confirmation
     * followed by onCompleted.
     */
    private void handleResponse(StreamObserver<Confirmation> responseObserver, Throwable e) {
        if( e != null) {
            log.info("Commit failed - {}", e.getMessage());
            responseObserver.onError(GrpcExceptionBuilder.build(e));
        } else {
            responseObserver.onNext(CONFIRMATION_SUCCESS);
            responseObserver.onCompleted();
        }
    }

    @Override
    public void readHighestSequenceNr(ReadHighestSequenceNrRequest request,
                                      StreamObserver<ReadHighestSequenceNrResponse> responseObserver) {

        try {
            // When the reader finds no position for the aggregate, a fallback position is used, so
            // the client receives a reply instead of an error.
            SegmentPositionInfo segmentPositionInfo = readerByAggregateId.getLastPositionInfo(ContextManager.DEFAULT, request.getAggregateId()).orElse(new SegmentPositionInfo(0, 0, -1));
            responseObserver.onNext(ReadHighestSequenceNrResponse.newBuilder().setToSequenceNr(segmentPositionInfo.getAggregateSequenceNumber()).build());
            responseObserver.onCompleted();
        } catch (Exception ex) {
            log.info("readHighestSequenceNr failed for {} - {}", request, ex.getMessage());
            responseObserver.onError(GrpcExceptionBuilder.build(ex));
        }
    }

    /**
     * Holds one append call's events in an unsynchronized list. This relies on the gRPC request
     * callbacks of a single call arriving one at a time.
     */
    private class EventCollector implements StreamObserver<Event> {
        private final StreamObserver<Confirmation> responseObserver;
        private final List<ProtobufEventMessage> events;
        /**
         * Set when the call opens. transactionTime therefore covers the whole client stream plus
         * storage, while commitTime covers only the storage step.
         */
        final long start = System.currentTimeMillis();


        public EventCollector(StreamObserver<Confirmation> responseObserver) {
            this.responseObserver = responseObserver;
            events = new ArrayList<>();
        }

        @Override
        public void onNext(Event event) {
            events.add(new ProtobufEventMessage(event));
        }

        @Override
        public void onError(Throwable throwable) {
            // A client-side error is only logged. The buffered events are not stored and no reply
            // is sent on this path.
            log.debug("Error received from caller - {}", throwable.getMessage());
        }

        @Override
        public void onCompleted() {
            long before = System.currentTimeMillis();
            // If the client sent no events, an empty array is passed to storage.
            // Composed on a completed future, so a refusal thrown by the storage fails the future.
            CompletableFuture<Long> result = CompletableFuture.completedFuture(events)
                    .thenCompose(batch -> writeOnlyStorage.storeEvents(ContextManager.DEFAULT, batch.toArray(new ProtobufEventMessage[batch.size()])));
            // Runs on the thread that completes the storage future. The reply is sent before both
            // timings are recorded.
            result.whenComplete((token, exception) -> {
                handleResponse( responseObserver, exception);
                transactionTime.update(System.currentTimeMillis() - start);
                commitTime.update(System.currentTimeMillis() - before);
            });

        }
    }
}

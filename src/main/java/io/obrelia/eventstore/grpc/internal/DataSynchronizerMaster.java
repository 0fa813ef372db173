/*
 * Serves the master side of replica synchronization over gRPC: replicas open streams for events,
 * snapshots and safepoint notifications, and each stream's first request creates and registers
 * per-replica state with the MasterConnectionManager. For event and snapshot streams, a
 * TransactionStreamController seeded with the replica's tracking token and permits starts pulling
 * stored transactions from the matching storage. After init, each transaction or snapshot handed
 * over by the DistributedTransactionManager for the default context is also pushed to every
 * registered stream. Request handlers reject work while isMaster is false, so registerAsMaster
 * must be called before replicas can connect.
 */
package io.obrelia.eventstore.grpc.internal;

import io.obrelia.eventstore.event.ContextManager;
import io.obrelia.eventstore.event.DistributedTransactionManager;
import io.obrelia.eventstore.event.EventType;
import io.obrelia.eventstore.event.SafepointController;
import io.obrelia.eventstore.event.TransactionMessageWithToken;
import io.obrelia.eventstore.exception.ErrorCode;
import io.obrelia.eventstore.exception.EventStoreException;
import io.obrelia.eventstore.grpc.GrpcExceptionBuilder;
import io.grpc.stub.StreamObserver;

import java.util.function.Consumer;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

@Component
@DependsOn("contextManager")
public class DataSynchronizerMaster extends DataSynchronizerGrpc.DataSynchronizerImplBase {

    /**
     * Written by registerAsMaster/unregisterAsMaster and read on gRPC threads in every onNext,
     * hence volatile; while false, incoming requests throw NODE_IS_REPLICA.
     */
    private volatile boolean isMaster;
    private final Logger log = LoggerFactory.getLogger(DataSynchronizerMaster.class);
    private final GrpcStreamingTransactionStorage grpcStreamingTransactionStorage;
    private final GrpcStreamingSnapshotStorage grpcStreamingSnapshotStorage;
    private final DistributedTransactionManager distributedTransactionManager;
    private final MasterConnectionManager masterConnectionManager;
    private final SafepointController safepointController;

    public DataSynchronizerMaster(GrpcStreamingTransactionStorage grpcStreamingTransactionStorage, GrpcStreamingSnapshotStorage grpcStreamingSnapshotStorage,
            DistributedTransactionManager distributedTransactionManager, MasterConnectionManager masterConnectionManager,
            SafepointController safepointController) {
        this.grpcStreamingTransactionStorage = grpcStreamingTransactionStorage;
        this.grpcStreamingSnapshotStorage = grpcStreamingSnapshotStorage;
        this.distributedTransactionManager = distributedTransactionManager;
        this.masterConnectionManager = masterConnectionManager;
        this.safepointController = safepointController;
    }

    @PostConstruct
    private void init() {
        // Runs once after construction; for each message the consumer fans out over the current
        // streams with a parallel stream, so sends to different replicas can run concurrently.
        this.distributedTransactionManager.registerTransactionConsumer(ContextManager.DEFAULT, transactionMessageWithToken ->
                masterConnectionManager.getTransactionStreams().parallel().forEach(connection -> sendTransactionFromListener(connection, EventType.Event, transactionMessageWithToken)));
        this.distributedTransactionManager.registerSnapshotConsumer(ContextManager.DEFAULT, transactionMessageWithToken ->
                masterConnectionManager.getSnapshotStreams().parallel().forEach(connection -> sendTransactionFromListener(connection, EventType.Snapshot, transactionMessageWithToken)));
    }

    /**
     * Each connection's exception is caught here, so one failing replica is dropped via
     * lostConnection while the parallel forEach keeps sending to the rest. Event types other than
     * Event and Snapshot match no case and are ignored.
     */
    private void sendTransactionFromListener(MasterConnectionManager.Connections connection, EventType eventType, TransactionMessageWithToken transactionMessageWithToken) {
           try {
               switch (eventType) {
                   case Event:
                       connection.getTransactionStreamController().sendTransactionFromListener(transactionMessageWithToken);
                       break;
                   case Snapshot:
                       connection.getSnapshotStreamController().sendTransactionFromListener(transactionMessageWithToken);
                       break;
               }
           } catch (Exception ex) {
               log.warn("Error while sending {} to replica - {}, disconnecting", eventType, ex.getMessage());
               masterConnectionManager.lostConnection(connection.getNodeInfo());
           }
    }

    public void registerAsMaster() {
        masterConnectionManager.registerAsMaster();
        // The flag is set only after the manager call returns, so requests are still rejected
        // until the manager is registered.
        this.isMaster = true;
    }

    public void unregisterAsMaster() {
        // The manager is unregistered before the flag clears, so requests arriving in between
        // still pass the isMaster check.
        masterConnectionManager.unregisterAsMaster();
        this.isMaster = false;
    }

    public void setOnDisconnect(Consumer<NodeInfo> onDisconnect) {
        masterConnectionManager.setOnDisconnect(onDisconnect);
    }

    @Override
    public StreamObserver<GetTransactionsRequest> syncTransactions(StreamObserver<TransactionWithToken> responseObserver) {
        // Each replica call gets its own observer bound to the transaction storage.
        return new TransactionStreamObserver(responseObserver, grpcStreamingTransactionStorage, EventType.Event);
    }

    @Override
    public StreamObserver<RegisterSafepointListenerRequest> registerSafepointListener(StreamObserver<SafepointMessage> responseObserver) {
        return new StreamObserver<RegisterSafepointListenerRequest>() {
            // Null until the first request arrives; it identifies this stream to the connection
            // manager.
            private volatile NodeInfo nodeInfo;

            @Override
            public void onNext(RegisterSafepointListenerRequest registerSafepointListenerRequest) {
                if( ! isMaster) {
                    throw new EventStoreException(ErrorCode.NODE_IS_REPLICA, "Register request sent to replica");
                }
                // Only the first request registers the safepoint listener and stream; later
                // requests just count as activity through messageReceived.
                if( nodeInfo == null) {
                    nodeInfo = registerSafepointListenerRequest.getRequester();
                    safepointController.registerSafepointListener(registerSafepointListenerRequest, responseObserver);
                    masterConnectionManager.registerSafepointStream(nodeInfo, responseObserver);
                }
                masterConnectionManager.messageReceived(nodeInfo);
            }

            @Override
            public void onError(Throwable throwable) {
                // Both stream endings drop the replica's connection.
                masterConnectionManager.lostConnection(nodeInfo);
            }

            @Override
            public void onCompleted() {
                masterConnectionManager.lostConnection(nodeInfo);
            }
        };
    }

    @Override
    public StreamObserver<GetTransactionsRequest> syncSnapshots(StreamObserver<TransactionWithToken> responseObserver) {
        // Same flow as syncTransactions, but reading from snapshot storage and registering as a
        // snapshot stream.
        return new TransactionStreamObserver(responseObserver, grpcStreamingSnapshotStorage, EventType.Snapshot);
    }

    public void setOnConnect(Consumer<NodeInfo> onConnect) {
        masterConnectionManager.setOnConnect(onConnect);
    }

    /**
     * Handles one replica's event or snapshot stream; its first request sets it up, later ones
     * either restart it from a new token or grant more permits.
     */
    public class TransactionStreamObserver implements StreamObserver<GetTransactionsRequest> {

        /**
         * True until the first request has created the controller and recorded nodeInfo.
         */
        private volatile boolean first = true;
        protected final StreamObserver<TransactionWithToken> responseObserver;
        private final Consumer<TransactionStreamController> streamControllerConsumer;
        private final EventType eventType;
        /**
         * Replaced on every restart request; later permit updates go to the latest instance.
         */
        private TransactionStreamController transactionStreamController;
        private volatile NodeInfo nodeInfo;

        public TransactionStreamObserver(StreamObserver<TransactionWithToken> responseObserver, AbstractGrpcStreamingTransactionStorage streamingStorage, EventType eventType) {
            this.responseObserver = responseObserver;
            // Starts streaming stored transactions through the given controller; a storage failure
            // is logged and reported to the replica as an error on its response stream. Used on
            // the first request and on each restart.
            streamControllerConsumer = controller -> {
                try {
                    streamingStorage.stream(controller);
                } catch (Exception e) {
                    log.warn("Error streaming events to replica", e);
                    responseObserver.onError(GrpcExceptionBuilder.build(e));
                }
            };
            this.eventType = eventType;
        }



        @Override
        public void onNext(GetTransactionsRequest request) {
            if( !isMaster) {
                throw new EventStoreException(ErrorCode.NODE_IS_REPLICA, "Register request sent to replica");
            }
            // The first request seeds the controller with the replica's token and permits and
            // registers it under the requester before streaming starts.
            if(first) {
                transactionStreamController = new TransactionStreamController(responseObserver, request.getTrackingToken(),
                        request.getNumberOfPermits(), streamControllerConsumer);
                first = false;
                this.nodeInfo = request.getRequester();
                if(EventType.Event.equals(eventType)) {
                    masterConnectionManager.registerTransactionStream(this.nodeInfo, transactionStreamController);
                } else {
                    masterConnectionManager.registerSnapshotStream(this.nodeInfo, transactionStreamController);
                }
                this.streamControllerConsumer.accept(transactionStreamController);
                // Records the requested token as this replica's safepoint for the event type.
                safepointController.setRemoteSafepoint(eventType, ContextManager.DEFAULT, this.nodeInfo, request.getTrackingToken());
                log.debug("Received token {} from {}", request.getTrackingToken(), request.getRequester().getNodeName());
            } else {
                // A restart builds a fresh controller from the new token and registers it again
                // under the same nodeInfo; the safepoint is not updated on this path.
                if(request.getRestart()) {
                    log.warn("Restart from tracking token: {}", request.getTrackingToken());
                    transactionStreamController = new TransactionStreamController(responseObserver, request.getTrackingToken(),
                            request.getNumberOfPermits(), streamControllerConsumer);
                    if(EventType.Event.equals(eventType)) {
                        masterConnectionManager.registerTransactionStream(this.nodeInfo, transactionStreamController);
                    } else {
                        masterConnectionManager.registerSnapshotStream(this.nodeInfo, transactionStreamController);
                    }
                    this.streamControllerConsumer.accept(transactionStreamController);
                } else {
                    log.debug("Set tracking token: {}", request.getTrackingToken());
                    // A plain follow-up request is flow control: for example permits 100 with
                    // token 0 only adds 100 permits. With token 500 it also moves the controller
                    // to 500, notifies that synchronization reached 500 and sets the safepoint to
                    // 500.
                    transactionStreamController.addPermits(request.getNumberOfPermits());
                    if(request.getTrackingToken() > 0) {
                        transactionStreamController.setTrackingToken(request.getTrackingToken());
                        distributedTransactionManager.notifySynchronizationDone(ContextManager.DEFAULT, eventType, request.getTrackingToken());
                        safepointController.setRemoteSafepoint(eventType, ContextManager.DEFAULT, this.nodeInfo, request.getTrackingToken());
                    }
                }
            }
        }

        @Override
        public void onError(Throwable throwable) {
            // A stream that ends before its first request registered nothing.
            if (nodeInfo == null) return;
            log.warn("Error on {} synchronization connection for {}: {}", eventType, nodeInfo.getNodeName(), throwable.getMessage());
            masterConnectionManager.lostConnection(this.nodeInfo);
            safepointController.removeListeners(nodeInfo.getNodeName());
        }

        @Override
        public void onCompleted() {
            // A replica-initiated close gets the same cleanup as an error, and likewise does
            // nothing before the first request.
            if (nodeInfo == null) return;
            log.warn("Synchronization connection closed by replica: {}", nodeInfo.getNodeName());
            masterConnectionManager.lostConnection(this.nodeInfo);
            safepointController.removeListeners(nodeInfo.getNodeName());
        }

    }

}

/*
 * Runs the replica side of replication. start opens a Session to the master, closing any earlier
 * one; the session opens one flow-controlled stream for event transactions, one for snapshot
 * transactions and one for safepoints. Each received transaction is queued on a single-thread
 * writer for its storage, stored, and the returned token goes back on the stream as the new
 * tracking token. The first stream failure or completion, failed heartbeat or failed store closes
 * the whole session once and runs its onDisconnect callback.
 */
package io.obrelia.eventstore.grpc.internal;

import io.obrelia.eventstore.event.AbstractWriteOnlyStorage;
import io.obrelia.eventstore.event.ContextManager;
import io.obrelia.eventstore.event.EventType;
import io.obrelia.eventstore.event.SafepointController;
import io.obrelia.eventstore.event.TransactionMessageWithToken;
import io.obrelia.eventstore.event.domainevent.WriteOnlyEventStorage;
import io.obrelia.eventstore.event.snapshotevent.WriteOnlySnapshotStorage;
import io.obrelia.eventstore.grpc.ProtobufEventMessage;
import io.obrelia.eventstore.grpc.util.DuplexStreamObserver;
import io.grpc.Channel;
import io.grpc.ClientInterceptor;
import io.grpc.stub.StreamObserver;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * On a replica: pulls events and snapshots from the master from this node's own sequence, stores
 * each transaction and confirms the token that follows it, and keeps the safepoints the master
 * sends as its own. A heartbeat on the safepoint stream tells the master this node is alive; when
 * any stream to the master ends, the master is gone.
 */
@Component
public class DataSynchronizerReplica {

    private static final String CONTEXT = ContextManager.DEFAULT;
    /**
     * Passed to DuplexStreamObserver.start with the two requests: the first request grants
     * PERMITS, the second request sets only NEXT_PERMITS, and PERMITS_THRESHOLD goes along as the
     * third number.
     */
    private static final int PERMITS = 1000;
    private static final int NEXT_PERMITS = 900;
    private static final int PERMITS_THRESHOLD = 100;
    /**
     * Interval of the heartbeat that re-sends the safepoint registration; the first beat comes one
     * interval after the session opens.
     */
    private static final long HEARTBEAT_MILLIS = 1000;

    private final Logger log = LoggerFactory.getLogger(DataSynchronizerReplica.class);
    private final WriteOnlyEventStorage writeOnlyEventStorage;
    private final WriteOnlySnapshotStorage writeOnlySnapshotStorage;
    private final SafepointController safepointController;
    /**
     * One thread per storage stores the transactions of a stream one at a time in arrival order,
     * while events and snapshots are written independently of each other.
     */
    private final ExecutorService eventWriter = Executors.newSingleThreadExecutor();
    private final ExecutorService snapshotWriter = Executors.newSingleThreadExecutor();
    private final ScheduledExecutorService heartbeat = Executors.newSingleThreadScheduledExecutor();
    /**
     * Raised before a transaction is handed to its writer and lowered in store's finally, so it
     * also drops for skipped or failed transactions.
     */
    private final AtomicInteger waitingTransactions = new AtomicInteger();
    private final AtomicInteger waitingSnapshots = new AtomicInteger();
    /**
     * Only start and shutdown assign it, both synchronized on this object.
     */
    private Session session;

    public DataSynchronizerReplica(WriteOnlyEventStorage writeOnlyEventStorage,
                                   WriteOnlySnapshotStorage writeOnlySnapshotStorage,
                                   SafepointController safepointController) {
        this.writeOnlyEventStorage = writeOnlyEventStorage;
        this.writeOnlySnapshotStorage = writeOnlySnapshotStorage;
        this.safepointController = safepointController;
    }

    public synchronized void start(Channel channel, NodeInfo me, Runnable onDisconnect, ClientInterceptor interceptor) {
        // Closing the old session marks it closed, so later failures of its streams no longer run
        // its onDisconnect.
        if (session != null) {
            session.close();
        }
        // withInterceptors wraps every call made through this stub, the three streams included.
        session = new Session(DataSynchronizerGrpc.newStub(channel).withInterceptors(interceptor), me, onDisconnect);
    }

    @PreDestroy
    public synchronized void shutdown() {
        // The session is closed before the executors stop; shutdownNow interrupts a running store
        // and drops queued ones without running them.
        if (session != null) {
            session.close();
        }
        heartbeat.shutdownNow();
        eventWriter.shutdownNow();
        snapshotWriter.shutdownNow();
    }

    /**
     * Read without locking, so it is a snapshot of a count that keeps changing.
     */
    public int waitingTransactions() {
        return waitingTransactions.get();
    }

    public int waitingSnapshots() {
        return waitingSnapshots.get();
    }

    /**
     * The streams to one master.
     */
    private class Session {
        private final Runnable onDisconnect;
        /**
         * Set once by close; store checks it so transactions still queued after the session ended
         * are not written.
         */
        private final AtomicBoolean closed = new AtomicBoolean();
        private final DuplexStreamObserver<GetTransactionsRequest, TransactionWithToken> events;
        private final DuplexStreamObserver<GetTransactionsRequest, TransactionWithToken> snapshots;
        /**
         * Request side of the safepoint stream; the same registration message goes out on it as
         * heartbeat.
         */
        private final StreamObserver<RegisterSafepointListenerRequest> safepointRequests;
        private final ScheduledFuture<?> heartbeatTask;

        /**
         * A stream may fail before all are open; its callback then waits for the lock until they are.
         */
        Session(DataSynchronizerGrpc.DataSynchronizerStub stub, NodeInfo me, Runnable onDisconnect) {
            // disconnected and close lock this same Session, so a failure callback that fires
            // during construction blocks until every field is assigned, and close never meets a
            // null stream or heartbeatTask.
            synchronized (this) {
                this.onDisconnect = onDisconnect;
                // Events and snapshots share one setup, each with its own storage, writer thread
                // and waiting counter.
                events = sync(stub::syncTransactions, writeOnlyEventStorage, eventWriter, waitingTransactions, me);
                snapshots = sync(stub::syncSnapshots, writeOnlySnapshotStorage, snapshotWriter, waitingSnapshots, me);
                safepointRequests = stub.registerSafepointListener(new StreamObserver<SafepointMessage>() {
                    @Override
                    public void onNext(SafepointMessage safepoint) {
                        log.debug("Received safepoint {} {} - {}", safepoint.getType(), safepoint.getContext(), safepoint.getToken());
                        // Stores the master's safepoint under its type, context and token;
                        // EventType.valueOf throws IllegalArgumentException for a type name it
                        // does not know.
                        safepointController.store(EventType.valueOf(safepoint.getType()), safepoint.getContext(), safepoint.getToken());
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        disconnected("safepoint stream failed: " + throwable.getMessage());
                    }

                    @Override
                    public void onCompleted() {
                        disconnected("safepoint stream closed by master");
                    }
                });
                RegisterSafepointListenerRequest register = RegisterSafepointListenerRequest.newBuilder().setRequester(me).build();
                // The first registration goes out at once; the heartbeat below repeats it.
                safepointRequests.onNext(register);
                // scheduleAtFixedRate stops repeating silently once a run throws, so the catch
                // turns a failed send into a disconnect instead.
                heartbeatTask = heartbeat.scheduleAtFixedRate(() -> {
                    try {
                        safepointRequests.onNext(register);
                    } catch (RuntimeException ex) {
                        disconnected("heartbeat failed: " + ex.getMessage());
                    }
                }, HEARTBEAT_MILLIS, HEARTBEAT_MILLIS, TimeUnit.MILLISECONDS);
            }
        }

        /**
         * Every received transaction raises the waiting count and is handed to the writer thread,
         * so the gRPC callback thread does not wait on storage; an error or completion of either
         * stream ends the session.
         */
        private DuplexStreamObserver<GetTransactionsRequest, TransactionWithToken> sync(
                DuplexStreamObserver.StartCommand<GetTransactionsRequest, TransactionWithToken> startCommand,
                AbstractWriteOnlyStorage storage, ExecutorService writer, AtomicInteger waiting, NodeInfo me) {
            DuplexStreamObserver<GetTransactionsRequest, TransactionWithToken> stream = new DuplexStreamObserver<>(
                    startCommand,
                    (transaction, observer) -> {
                        waiting.incrementAndGet();
                        writer.execute(() -> store(storage, transaction, observer, waiting));
                    },
                    error -> disconnected(storage.getType() + " stream failed: " + error.getMessage()),
                    () -> disconnected(storage.getType() + " stream closed by master"));
            // The first request starts from the local storage's own sequence number, so a new
            // session resumes where this node's storage ends.
            stream.start(GetTransactionsRequest.newBuilder()
                                               .setTrackingToken(storage.getSequenceNumber(CONTEXT))
                                               .setNumberOfPermits(PERMITS)
                                               .setRequester(me)
                                               .build(),
                         GetTransactionsRequest.newBuilder().setNumberOfPermits(NEXT_PERMITS).build(),
                         PERMITS, NEXT_PERMITS, PERMITS_THRESHOLD);
            return stream;
        }

        /**
         * Runs on the writer thread of the given storage.
         */
        private void store(AbstractWriteOnlyStorage storage, TransactionWithToken transaction,
                           DuplexStreamObserver<GetTransactionsRequest, TransactionWithToken> observer,
                           AtomicInteger waiting) {
            try {
                // The finally still lowers the waiting count for a skipped transaction.
                if (closed.get()) {
                    return;
                }
                // synchronize writes the transaction with the master's token and version and
                // returns the next token, which goes back as the tracking token.
                long next = storage.synchronize(CONTEXT, new TransactionMessageWithToken(
                        transaction.getToken(),
                        transaction.getVersion(),
                        transaction.getEventsList().stream().map(ProtobufEventMessage::new).toArray(ProtobufEventMessage[]::new)));
                observer.messageProcessed(true, GetTransactionsRequest.newBuilder().setTrackingToken(next).build());
            } catch (RuntimeException ex) {
                log.error("Storing {} transaction {} failed", storage.getType(), transaction.getToken(), ex);
                disconnected("store failed");
            } finally {
                waiting.decrementAndGet();
            }
        }

        /**
         * Only the caller whose close actually closes the session runs onDisconnect, so several
         * failing streams report one disconnect.
         */
        private synchronized void disconnected(String reason) {
            if (close()) {
                log.info("Disconnected from master: {}", reason);
                onDisconnect.run();
            }
        }

        /**
         * Returns false when the session was closed before.
         */
        private synchronized boolean close() {
            // compareAndSet makes close run its work once, e.g. when start closes the session and
            // a failing stream later calls disconnected.
            if (!closed.compareAndSet(false, true)) {
                return false;
            }
            // cancel(false) lets a heartbeat already running finish; any disconnect it reports
            // finds closed set and does nothing.
            heartbeatTask.cancel(false);
            events.close();
            snapshots.close();
            try {
                // The safepoint stream may already have ended, so completing it can throw; that is
                // ignored so the first close still returns true.
                safepointRequests.onCompleted();
            } catch (RuntimeException ignored) {
                // already closed
            }
            return true;
        }
    }
}

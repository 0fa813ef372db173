/*
 * Coordinates replicated writes of events and snapshots per context: each batch is written
 * locally, offered to registered transaction consumers, and its returned future completes only
 * after a quorum of confirmations arrives through notifySynchronizationDone. Pending batches sit
 * in per-context task maps keyed by the token after the batch. Completion raises the local
 * safepoint in SafepointController and feeds the events to plain consumers. As master, a scheduled
 * task asks the safepoint controller every five seconds to broadcast and persist safepoints. When
 * mastership changes, rollback trims both storages back to the local safepoint and fails all
 * pending futures. initContext must run for a context before any other per-context call, since
 * those read its ContextInformation from the map without a null check.
 */
package io.obrelia.eventstore.event;

import io.obrelia.eventstore.event.domainevent.WriteOnlyEventStorage;
import io.obrelia.eventstore.event.snapshotevent.WriteOnlySnapshotStorage;
import io.obrelia.eventstore.exception.ErrorCode;
import io.obrelia.eventstore.exception.EventStoreException;
import io.obrelia.eventstore.grpc.ProtobufEventMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DistributedTransactionManager implements WriteOnlyStorage {

    private final Logger log = LoggerFactory.getLogger(DistributedTransactionManager.class);
    private static final byte VERSION = 0;

    private final WriteOnlyEventStorage writeOnlyEventStorage;
    private final WriteOnlySnapshotStorage writeOnlySnapshotStorage;
    private final SafepointController safepointController;
    /**
     * Confirmations a batch needs before its future completes; each CompleteTask copies it when
     * created, so a change affects only later batches. With the default of 1, the first
     * confirmation completes a batch.
     */
    private volatile int quorum = 1;
    /**
     * Handed to every safepoint synchronize run, where it sets how many entries the median is
     * taken over.
     */
    private volatile int clusterSize = 1;
    /**
     * Holds one ContextInformation per context; initContext puts a fresh one, so calling it again
     * for a context drops that context's pending tasks and consumers.
     */
    private final ConcurrentMap<String, ContextInformation> contextInformationMap = new ConcurrentHashMap<>();
    private final ScheduledExecutorService safepointCheckerExecutor = Executors.newScheduledThreadPool(1);
    private ScheduledFuture<?> safepointCheckerTask;

    public DistributedTransactionManager(WriteOnlyEventStorage writeOnlyEventStorage,
                                         WriteOnlySnapshotStorage writeOnlySnapshotStorage,
                                         SafepointController safepointController) {
        this.writeOnlyEventStorage = writeOnlyEventStorage;
        this.writeOnlySnapshotStorage = writeOnlySnapshotStorage;
        this.safepointController = safepointController;
    }

    public void initContext(String context) {
        writeOnlyEventStorage.initContext(context);
        // Snapshot storage is initialized only when one is present.
        if( writeOnlySnapshotStorage != null) {
            writeOnlySnapshotStorage.initContext(context);
        }
        contextInformationMap.put(context, new ContextInformation());
    }

    public void nodeDeleted(String nodeName) { safepointController.nodeDeleted(nodeName); }

    public void registerAsMaster(String context) {
        // Seeds this node's safepoints with the current end of each storage; put keeps the larger
        // value, so a higher safepoint already known stays in place.
        safepointController.put(EventType.Event, context, writeOnlyEventStorage.getSequenceNumber(context));
        safepointController.put(EventType.Snapshot, context, writeOnlySnapshotStorage.getSequenceNumber(context));

        // The first run is after 5 s, then every 5 s. A task left from an earlier call is
        // cancelled first, so only one runs.
        if (safepointCheckerTask != null) {
            safepointCheckerTask.cancel(false);
        }
        safepointCheckerTask = safepointCheckerExecutor.scheduleAtFixedRate(this::synchronize, 5, 5, TimeUnit.SECONDS);
    }

    /**
     * A stopped node sends and persists no more safepoints.
     */
    @PreDestroy
    public void shutdown() {
        safepointCheckerExecutor.shutdownNow();
    }

    public void connectedToNewMaster(String context) {
        try {
            // Trims data written past the local safepoint before following the new master; if the
            // rollback fails, the process exits with status -1.
            rollback(context);
        } catch (IOException e) {
            log.error("Rollback failed: {}", e.getMessage());
            System.exit(-1);
        }
    }

    private void synchronize() {
        safepointController.synchronize(clusterSize);
    }


    public void unregisterAsMaster(String context) {
        // Stops the periodic safepoint sync first, so no new broadcast or save starts while the
        // rollback below changes storage.
        if (safepointCheckerTask != null) {
            safepointCheckerTask.cancel(false);
            safepointCheckerTask = null;
        }
        try {
            rollback(context);
        } catch (IOException e) {
            log.error("Rollback failed: {}", e.getMessage());
        }
        // Runs only after the rollback, which reads the local safepoints; once cleared, get
        // returns 0 for every context until values are put again.
        safepointController.clear();
    }

    @Override
    public CompletableFuture<Long> storeEvents(String context, ProtobufEventMessage... eventMessages) {
        // An empty batch writes nothing and completes at once with the current event sequence
        // number.
        if( eventMessages.length == 0) return CompletableFuture.completedFuture(writeOnlyEventStorage.getSequenceNumber(context));

        CompletableFuture<Long> response = new CompletableFuture<>();
        AbstractWriteOnlyStorage.WritePosition writePosition = null;

        try {
            // Order matters: prepare the bytes, reserve space with claim, register the pending
            // task, then write, so the task exists before the storage is written.
            PreparedTransaction preparedTransaction = writeOnlyEventStorage.prepareStore(true, eventMessages);
            // claim reserves the transaction length and event count; its first callback routes
            // each confirmation token to notifySynchronizationDone, and its second fails this
            // future if the storage reports an error.
            writePosition = writeOnlyEventStorage.claim(context, preparedTransaction.getTransactionLength(),
                    eventMessages.length,
                    token -> notifySynchronizationDone(context, EventType.Event, token),
                    response::completeExceptionally);
            initializeDistributedEventTransaction(context, writePosition.sequence, eventMessages, response);
            writeOnlyEventStorage.store(context, writePosition, preparedTransaction);
        } catch (Exception ex) {
            log.error("Storing events failed", ex);
            // A failed write leaves no task waiting for confirmations.
            if (writePosition != null) {
                // The key matches the one initializeDistributedEventTransaction used: first
                // sequence plus message count.
                contextInformationMap.get(context).eventTasks.remove(writePosition.sequence + eventMessages.length);
            }
            response.completeExceptionally(ex);
        }
        return response;
    }

    @Override
    public CompletableFuture<Long> storeSnapshots(String context, ProtobufEventMessage... eventMessages) {
        if( eventMessages.length == 0) return CompletableFuture.completedFuture(writeOnlySnapshotStorage.getSequenceNumber(context));

        CompletableFuture<Long> response = new CompletableFuture<>();
        AbstractWriteOnlyStorage.WritePosition writePosition = null;

        try {
            // Same flow as storeEvents, but against the snapshot storage and the snapshot task
            // map.
            PreparedTransaction preparedTransaction = writeOnlySnapshotStorage.prepareStore(true, eventMessages);
            writePosition = writeOnlySnapshotStorage.claim(context, preparedTransaction.getTransactionLength(),
                    eventMessages.length,
                    token -> notifySynchronizationDone(context, EventType.Snapshot, token),
                    response::completeExceptionally);
            initializeDistributedSnapshotTransaction(context, writePosition.sequence, eventMessages, response);
            writeOnlySnapshotStorage.store(context, writePosition, preparedTransaction);
        } catch (Exception ex) {
            log.error("Storing snapshots failed", ex);
            if (writePosition != null) {
                contextInformationMap.get(context).snapshotTasks.remove(writePosition.sequence + eventMessages.length);
            }
            response.completeExceptionally(ex);
        }
        return response;
    }

    public long getSequenceNumber(String context) {
        return writeOnlyEventStorage.getSequenceNumber(context);
    }


    /**
     * Register a consumer to receive distributed transactions
     *
     * @param consumer The consumer of transactions
     */
    public void registerTransactionConsumer(String context, Consumer<TransactionMessageWithToken> consumer) {
        contextInformationMap.get(context).eventTransactionConsumers.add(consumer);
    }

    public void registerSnapshotConsumer(String context, Consumer<TransactionMessageWithToken> consumer) {
        contextInformationMap.get(context).snapshotTransactionConsumers.add(consumer);
    }


    /**
     * Rolls both storages back to this node's ME safepoints (0 when none is known), then cancels
     * every pending task, which fails its future with DATAFILE_WRITE_ERROR, and empties both task
     * maps.
     */
    public void rollback(String context) throws IOException {
        writeOnlyEventStorage.rollbackTo(context, safepointController.get(EventType.Event, context));
        writeOnlySnapshotStorage.rollbackTo(context, safepointController.get(EventType.Snapshot, context));
        contextInformationMap.get(context).eventTasks.forEach((key, value) -> value.cancel());
        contextInformationMap.get(context).eventTasks.clear();
        contextInformationMap.get(context).snapshotTasks.forEach((key, value) -> value.cancel());
        contextInformationMap.get(context).snapshotTasks.clear();
    }

    @Override
    public void registerConsumer(String context, Consumer<EventMessageWithToken> consumer) {
        contextInformationMap.get(context).consumers.add(consumer);
    }


    public void setQuorum(int quorum) {
        this.quorum = quorum;
    }

    public void setClusterSize(int clusterSize) { this.clusterSize = clusterSize;}


    /**
     * Confirms that the events up to the specified token were synchronized.
     * @param token The token received
     */
    public void notifySynchronizationDone(String context, EventType eventType, long token) {
        // Each call counts one confirmation for the batch whose task key equals token. With quorum
        // 2, the first call lowers the count to 1; the second reaches 0, runs the completion and
        // removes the task. Tokens with no pending task are ignored.
        ContextInformation contextInformation = contextInformationMap.get(context);
        switch(eventType) {
            case Event:
                CompleteTask completeTask = contextInformation.eventTasks.get(token);
                if( completeTask != null && completeTask.done()) {
                    contextInformation.eventTasks.remove(token);
                }
                break;
            case Snapshot:
                CompleteTask completeSnapshotTask = contextInformation.snapshotTasks.get(token);
                if( completeSnapshotTask != null && completeSnapshotTask.done()) {
                    contextInformation.snapshotTasks.remove(token);
                }
                break;
        }

    }

    private void initializeDistributedEventTransaction(String context, long token, ProtobufEventMessage[] eventMessages,
                                                       CompletableFuture<Long> response) {

        final ContextInformation contextInformation = contextInformationMap.get(context);
        // The task is keyed by the token after the batch: a batch starting at 100 with 3 messages
        // is stored under 103. Cancelling it fails the future with DATAFILE_WRITE_ERROR.
        contextInformation.eventTasks.put(token + eventMessages.length, new CompleteTask(() -> onComplete(context, response, eventMessages, token), () -> {
            response.completeExceptionally(new EventStoreException(ErrorCode.DATAFILE_WRITE_ERROR,
                    "Commit failed for: " + token));
        }, quorum));

        // Transaction consumers get the whole batch synchronously, before storeEvents starts the
        // local write.
        if (contextInformation.eventTransactionConsumers.size() > 0) {
            TransactionMessageWithToken transactionMessageWithToken = new TransactionMessageWithToken(token, 0, eventMessages);
            contextInformation.eventTransactionConsumers.forEach(consumer -> consumer.accept(transactionMessageWithToken));
        }
    }

    private void initializeDistributedSnapshotTransaction(String context, long token, ProtobufEventMessage[] eventMessages,
                                                          CompletableFuture<Long> response) {

        final ContextInformation contextInformation = contextInformationMap.get(context);
        contextInformation.snapshotTasks.put(token + eventMessages.length, new CompleteTask(() -> onCompleteSnapshot(context, response, eventMessages, token), () -> {
            response.completeExceptionally(new EventStoreException(ErrorCode.DATAFILE_WRITE_ERROR,
                    "Commit failed for: " + token));
        }, quorum));

        if (contextInformation.snapshotTransactionConsumers.size() > 0) {
            TransactionMessageWithToken transactionMessageWithToken = new TransactionMessageWithToken(token, 0, eventMessages);
            contextInformation.snapshotTransactionConsumers.forEach(consumer -> consumer.accept(transactionMessageWithToken));
        }
    }

    private void onComplete(String context, CompletableFuture<Long> response, ProtobufEventMessage[] eventMessages,
                            long token) {
        // For token 100 and 3 messages, the future completes with 103, the event safepoint rises
        // to 103 if it was lower, and each consumer receives tokens 100, 101 and 102.
        long nextToken = token + eventMessages.length;
        response.complete(nextToken);
        safepointController.put(EventType.Event, context, nextToken);

        // Consumers run on the thread that delivered the final confirmation; each receives the
        // full batch in order before the next consumer starts.
        contextInformationMap.get(context).consumers.forEach(consumer -> {
            int i = 0;
            for(EventMessage eventMessage: eventMessages) {
                consumer.accept(new EventMessageWithToken(eventMessage, token + i));
                i++;
            }
        });
    }

    private void onCompleteSnapshot(String context, CompletableFuture<Long> response, ProtobufEventMessage[] eventMessages,
                            long token) {
        long nextToken = token + eventMessages.length;
        // Snapshots only complete their future and raise the snapshot safepoint; no event
        // consumers are called.
        response.complete(nextToken);
        safepointController.put(EventType.Snapshot, context, nextToken);
    }


    public int waitingTransactions(String context) {
        // Counts event batches still short of their quorum.
        return contextInformationMap.get(context).eventTasks.size();
    }

    public int waitingSnapshots(String context) {
        return contextInformationMap.get(context).snapshotTasks.size();
    }


    /**
     * Counts down the confirmations one batch needs and holds the actions for success and for
     * rollback.
     */
    static class CompleteTask {
        private final Runnable onComplete;
        private final Runnable onCancel;
        private final AtomicInteger  pendingConfirmations = new AtomicInteger();
        

        CompleteTask( Runnable onComplete, Runnable onCancel, int quorum) {
            this.onComplete = onComplete;
            this.onCancel = onCancel;
            pendingConfirmations.set(quorum);
        }

        boolean done() {
            // The action runs on the call that brings the count to exactly 0; later calls go
            // negative and return false, so it cannot run twice.
            int c = pendingConfirmations.decrementAndGet();
            if( c != 0) return false;

            onComplete.run();
            return true;
        }

        public void cancel() {
            // Called by rollback just before the task map is cleared.
            onCancel.run();
        }
    }

    /**
     * Per-context state: pending event and snapshot tasks keyed by end token, plus the consumer
     * lists. All are concurrent or synchronized collections, so registration, stores and
     * confirmations can touch them from several threads.
     */
    class ContextInformation {
        final Map<Long, CompleteTask> eventTasks = new ConcurrentHashMap<>();
        private final Map<Long, CompleteTask> snapshotTasks = new ConcurrentHashMap<>();
        final List<Consumer<TransactionMessageWithToken>> eventTransactionConsumers =
                Collections.synchronizedList(new ArrayList<>());
        final List<Consumer<TransactionMessageWithToken>> snapshotTransactionConsumers =
                Collections.synchronizedList(new ArrayList<>());
        final List<Consumer<EventMessageWithToken>> consumers = Collections.synchronizedList(new ArrayList<>());
    }
}

/*
 * Producers register each claimed write position with its callbacks, and notifyWritePositions
 * drains the pending map from its head. The skip list keeps entries in WritePosition order, so
 * draining stops at the first incomplete entry and later completions wait for it. init sets the
 * starting position, so the first change of segment is detected. Index flushes run on one executor
 * thread, which shutdown stops after waiting up to a minute for queued work.
 */
package io.obrelia.eventstore.event;

import io.obrelia.eventstore.event.AbstractWriteOnlyStorage.WritePosition;
import io.obrelia.eventstore.event.file.EventTypeContext;
import io.obrelia.eventstore.event.file.IndexManager;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Confirms the transactions of one storage in the order they were claimed. A transaction is
 * confirmed once it and all claimed before it are written: its datafile is forced to disk and
 * onCompleted gets the token that follows it. Once writing has moved to a new segment, the index
 * of the finished segment is flushed on a background thread.
 */
public class Synchronizer {

    private final Logger log = LoggerFactory.getLogger(Synchronizer.class);
    private final IndexManager indexManager;
    private final EventTypeContext eventTypeContext;
    /**
     * Sorted by WritePosition's natural ordering; putting the same position twice replaces its
     * earlier transaction.
     */
    private final ConcurrentSkipListMap<WritePosition, PendingTransaction> pending = new ConcurrentSkipListMap<>();
    private final ExecutorService indexFlusher = Executors.newSingleThreadExecutor();
    /**
     * Last confirmed position, guarded by this object's monitor; null until init or the first
     * confirmation.
     */
    private WritePosition current;

    public Synchronizer(IndexManager indexManager, EventTypeContext eventTypeContext) {
        this.indexManager = indexManager;
        this.eventTypeContext = eventTypeContext;
    }

    public synchronized void init(WritePosition writePosition) {
        current = writePosition;
    }

    /**
     * Not synchronized: the concurrent map accepts registrations while notifyWritePositions drains
     * it.
     */
    public void addWritePosition(WritePosition writePosition, Consumer<Long> onCompleted,
                                 Consumer<Throwable> onError, int nrOfEvents) {
        pending.put(writePosition, new PendingTransaction(onCompleted, onError, nrOfEvents));
    }

    public synchronized void notifyWritePositions() {
        Map.Entry<WritePosition, PendingTransaction> first;
        // If A sorts before B and only B is complete, nothing is confirmed. Once A completes, one
        // pass confirms A and then B.
        while ((first = pending.firstEntry()) != null && first.getKey().isComplete()) {
            WritePosition writePosition = first.getKey();
            // Removed before processing, so a failure goes to onError and the loop moves on
            // instead of retrying it.
            PendingTransaction transaction = pending.remove(writePosition);
            try {
                // A different segment means the previous one is finished, so it is forced and its
                // index flush queued before the new position is recorded.
                if (current != null && !current.segment.equals(writePosition.segment)) {
                    segmentDone(current);
                }
                current = writePosition;
                // Forced before onCompleted, so a confirmed token's data is on disk.
                writePosition.datafile.force();
                // Reports the token after the transaction's last event: 3 events at sequence 100
                // report 103.
                transaction.onCompleted.accept(writePosition.sequence + transaction.nrOfEvents);
            } catch (RuntimeException ex) {
                log.error("Synchronizing {} at {} failed", eventTypeContext, writePosition, ex);
                transaction.onError.accept(ex);
            }
        }
    }

    private void segmentDone(WritePosition lastOfSegment) {
        // Forced on the calling thread, so the segment's data is on disk before its index flush is
        // queued.
        lastOfSegment.datafile.force();
        long segment = lastOfSegment.segment;
        // The single executor thread runs flushes one at a time in queue order. A failure is only
        // logged and never reaches onError.
        indexFlusher.execute(() -> {
            try {
                indexManager.flush(eventTypeContext, segment);
            } catch (RuntimeException ex) {
                log.error("Flushing index of {} segment {} failed", eventTypeContext, segment, ex);
            }
        });
    }

    public void clear() {
        // Drops pending transactions without calling either of their callbacks.
        pending.clear();
    }

    public void shutdown() {
        indexFlusher.shutdown();
        try {
            // Returns after at most a minute, even if flushes are still running.
            indexFlusher.awaitTermination(1, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static class PendingTransaction {
        private final Consumer<Long> onCompleted;
        private final Consumer<Throwable> onError;
        private final int nrOfEvents;

        PendingTransaction(Consumer<Long> onCompleted, Consumer<Throwable> onError, int nrOfEvents) {
            this.onCompleted = onCompleted;
            this.onError = onError;
            this.nrOfEvents = nrOfEvents;
        }
    }
}

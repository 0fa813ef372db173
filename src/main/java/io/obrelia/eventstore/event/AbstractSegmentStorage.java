/*
 * Exposes one segment datafile of a context as a lazy, sequential Stream of either single events
 * or whole transactions, starting at a given sequence. getEvents and getTransactions open the
 * datafile through the DatafileManager. They wrap its reader in a spliterator that forwards it to
 * the start, then pull one item per tryAdvance until the reader returns null. Subclasses supply
 * the event type and the logger.
 */
package io.obrelia.eventstore.event;

import io.obrelia.eventstore.event.file.Datafile;
import io.obrelia.eventstore.event.file.DatafileManager;
import io.obrelia.eventstore.event.file.DatafileReader;
import io.obrelia.eventstore.event.file.EventTypeContext;

import java.util.Spliterator;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;

public abstract class AbstractSegmentStorage {

    private final DatafileManager datafileManager;

    public AbstractSegmentStorage(DatafileManager datafileManager) {
        this.datafileManager = datafileManager;
    }

    /**
     * The reader is positioned when the stream is built, not when it is first consumed. The false
     * argument makes the stream sequential.
     */
    public Stream<EventMessageWithToken> getEvents(String context, long segment, long first) {
        return StreamSupport.stream(new EventSpliterator(getDatafile(context, segment), first), false);
    }

    public Stream<TransactionMessageWithToken> getTransactions(String context, long segment, long first) {
        return StreamSupport.stream(new TransactionSpliterator(getDatafile(context, segment), first), false);
    }

    /**
     * Despite its parameter name, the value is a segment number. Each call logs at info level and
     * asks the manager for the datafile.
     */
    private Datafile getDatafile(String context, long sequence) {
        getLog().info("retrieving events from segment: {}", sequence);
        return datafileManager.openDatafile(new EventTypeContext(getType(), context), sequence);
    }

    protected abstract EventType getType();

    protected abstract Logger getLog();

    /**
     * Asks the manager which segment holds a sequence number, which gives the segment argument for
     * getEvents or getTransactions.
     */
    public long getSegmentFor(String context, long sequenceNumber) {
        return datafileManager.getSegmentNumberFor(new EventTypeContext(getType(), context), sequenceNumber);
    }

    /**
     * Yields whole transactions instead of single events; forwardTo gets true here, where
     * EventSpliterator passes false.
     */
    static class TransactionSpliterator
            implements Spliterator<TransactionMessageWithToken> {

        private final DatafileReader datafileReader;

        /**
         * Takes the reader and moves it to firstSequence at once, before any element is requested.
         */
        public TransactionSpliterator(Datafile datafile, long firstSequence) {
            this.datafileReader = datafile.reader();
            datafileReader.forwardTo(firstSequence, true);
        }

        @Override
        public boolean tryAdvance(Consumer<? super TransactionMessageWithToken> action) {
            TransactionMessageWithToken transactionMessageWithToken = datafileReader.nextTransaction();
            // A null from the reader marks the end of the segment and ends the stream.
            if (transactionMessageWithToken == null) {
                return false;
            }
            action.accept(transactionMessageWithToken);
            return true;
        }

        @Override
        public Spliterator<TransactionMessageWithToken> trySplit() {
            // Returning null refuses splitting, so one reader is never shared by parallel work.
            return null;
        }

        @Override
        public long estimateSize() {
            // Long.MAX_VALUE tells the stream framework the size is unknown, as the transaction
            // count isn't known in advance.
            return Long.MAX_VALUE;
        }

        @Override
        public int characteristics() {
            // Only ORDERED is set: items keep file order, and there is no SIZED flag because the
            // size is unknown.
            return ORDERED;
        }
    }

    static class EventSpliterator
            implements Spliterator<EventMessageWithToken> {

        private final DatafileReader datafileReader;

        public EventSpliterator(Datafile datafile, long sequence) {
            this.datafileReader = datafile.reader();
            // Forwards with false, after which nextEvent yields one event per tryAdvance.
            datafileReader.forwardTo(sequence, false);
        }

        @Override
        public boolean tryAdvance(Consumer<? super EventMessageWithToken> action) {
            EventMessageWithToken eventMessageWithToken = datafileReader.nextEvent();
            // As with transactions, a null event ends the stream.
            if (eventMessageWithToken == null) {
                return false;
            }
            action.accept(eventMessageWithToken);
            return true;
        }

        @Override
        public Spliterator<EventMessageWithToken> trySplit() {
            return null;
        }

        @Override
        public long estimateSize() {
            return Long.MAX_VALUE;
        }

        @Override
        public int characteristics() {
            return ORDERED;
        }
    }
}

/*
 * Appends transactions of events to memory-mapped segment files, one sequence per context, and
 * keeps the index and the next write position in step with the bytes. prepareStore serializes
 * events into a heap buffer laid out as a length slot, a version byte, an event count,
 * length-prefixed events and a checksum. claim reserves a slice of the current segment by
 * atomically advancing a per-context WritePosition, and it opens a new segment when the slice
 * would not fit. store then copies the bytes in, indexes domain events and writes the length slot
 * last. initContext must run for a context before any other call, because it restores the write
 * position and creates the Synchronizer that claim, store and rollbackTo look up. rollbackTo
 * truncates the segment data back to a given sequence number.
 */
package io.obrelia.eventstore.event;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;

import io.obrelia.eventstore.FileStorageProperties;
import io.obrelia.eventstore.LifecycleController;
import io.obrelia.eventstore.event.file.Datafile;
import io.obrelia.eventstore.event.file.DatafileManager;
import io.obrelia.eventstore.event.file.EventTypeContext;
import io.obrelia.eventstore.event.file.IndexManager;
import io.obrelia.eventstore.event.file.PositionInfo;
import io.obrelia.eventstore.exception.ErrorCode;
import io.obrelia.eventstore.exception.EventStoreException;
import io.obrelia.eventstore.grpc.ProtobufEventMessage;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.PreDestroy;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;

/**
 * Base class for storing events into file-based event storage.
 */
public abstract class AbstractWriteOnlyStorage {

    /**
     * Every transaction begins with a 4-byte int slot; store fills it with the event block length,
     * and claim writes -1 into it to close a segment.
     */
    static final int TRANSACTION_LENGTH_BYTES = 4;
    private static final int EVENT_LENGTH_BYTES = 4;
    /**
     * writeToBuffer writes the event count as a short.
     */
    private static final int NUMBER_OF_EVENTS_BYTES = 2;
    static final int VERSION_BYTES = 1;
    /**
     * The transaction count follows the single FILE_VERSION byte at the start of each segment, so
     * it sits at offset 1.
     */
    private static final int FILE_TX_COUNT_OFFSET = 1;
    static final int FILE_TX_COUNT_BYTES = 4;
    static final int TX_CHECKSUM_BYTES = 4;
    /**
     * 4 + 1 + 2 = 7 bytes, the same size as the 4-byte length slot, version byte and 2-byte count
     * that writeToBuffer writes first.
     */
    static final int HEADER_BYTES = VERSION_BYTES + EVENT_LENGTH_BYTES + NUMBER_OF_EVENTS_BYTES;
    private static final byte VERSION = 0;
    /**
     * claim writes this as the first byte of every new segment file.
     */
    private static final byte FILE_VERSION = 0;

    protected final FileStorageProperties storageProperties;
    private final DatafileManager datafileManager;
    protected final IndexManager index;
    private final LifecycleController lifecycleController;
    /**
     * One Synchronizer per context, created by initContext; claim, store and rollbackTo call get
     * on this map, so they need initContext to have run for the context.
     */
    private final ConcurrentMap<String, Synchronizer> synchronizers = new ConcurrentHashMap<>();
    /**
     * The next free WritePosition of each context, set by restoreWritePosition or by the private
     * rollbackTo; claim also uses the AtomicReference itself as its lock.
     */
    private final ConcurrentMap<String, AtomicReference<WritePosition>> writePositionRefPerContext = new ConcurrentHashMap<>();

    /**
     * requestCounter counts store calls, eventCounter the events they wrote, and storageCounter
     * the segments that claim created.
     */
    private final Counter requestCounter;
    private final Counter eventCounter;
    private final Counter storageCounter;

    public AbstractWriteOnlyStorage(FileStorageProperties storageProperties,
                                    DatafileManager datafileManager,
                                    IndexManager indexManager,
                                    MetricRegistry metricRegistry,
                                    LifecycleController lifecycleController) {
        this.storageProperties = storageProperties;
        this.datafileManager = datafileManager;
        this.index = indexManager;
        this.lifecycleController = lifecycleController;
        requestCounter = metricRegistry.counter("obrelia.storage.nr-of-store-requests");
        eventCounter = metricRegistry.counter("obrelia.storage.nr-of-events");
        storageCounter = metricRegistry.counter("obrelia.storage.nr-of-segments");
    }

    /**
     * The order matters: files are initialised, optionally validated and restored, and only then
     * is the Synchronizer started from the restored position.
     */
    public void initContext(String context) {
            EventTypeContext eventTypeContext = new EventTypeContext(getType(), context);
            getLog().info("Preparing storage engine to store events in {}", storageProperties.getStorage(context));
            datafileManager.initialize(eventTypeContext, 0);

            // A full check of every segment runs only after an unclean shutdown; validate throws
            // if it counts any error, which stops the context from starting.
            if (!lifecycleController.isCleanShutdown()) {
                getLog().info("No clean shutdown, starting validation...");
                validate(eventTypeContext);
            }
            // restore fills writePositionRefPerContext, so the get(context) in the next statement
            // finds a value.
            restore(eventTypeContext);
            // computeIfAbsent reuses any existing Synchronizer, but init runs again each time with
            // the freshly restored position.
            synchronizers.computeIfAbsent(context, n -> new Synchronizer(index, eventTypeContext))
                         .init(writePositionRefPerContext.get(context).get());
    }

    @PreDestroy
    public void onExit() {
        // Synchronizers shut down before close() closes the datafiles they could still refer to.
        synchronizers.forEach((c, sync) -> sync.shutdown());
        getLog().info("Closing writer... bye, bye");
        close();
    }

    /**
     * Prepares transaction by writing the transaction fields and the serialized eventMessage in a byteBuffer provided.
     * The {@link  PreparedTransaction} is filled in with the buffer and its lengths and positions.
     *
     * @param validate            true, if the payload needs to be validated, false otherwise
     * @param eventMessages eventMessages (serialized into protobuf) to be in the storage transaction
     * @return The PreparedTransaction
     */

    public PreparedTransaction prepareStore(boolean validate, ProtobufEventMessage... eventMessages) {
        // synchronize passes false, so replayed transactions skip the sequence-number check.
        if( validate) {
            validateSequenceNumbers(eventMessages, storageProperties.getMaxSegmentsForId());
        }
        // For two events of 100 and 50 serialized bytes: eventBlockLength = 4 * 2 + 150 = 158, and
        // transactionLength = 7 + 158 + 4 = 169.
        int eventBlockLength = getEventBlockLength(eventMessages);
        int transactionLength = HEADER_BYTES + eventBlockLength + TX_CHECKSUM_BYTES;

        // The limit applies to the whole transaction, header and checksum included.
        if (transactionLength > storageProperties.getMaxRequestSize()) {
            throw new EventStoreException(ErrorCode.PAYLOAD_TOO_LARGE,
                                          "Transaction size exceeds: " + storageProperties.getMaxRequestSize());
        }

        // writeToBuffer fills the heap buffer to exactly transactionLength and leaves it rewound
        // to 0.
        ByteBuffer tempByteBuffer = ByteBuffer.allocate(transactionLength);
        Map<String, List<PositionInfo>> positionInfosMap = writeToBuffer(tempByteBuffer, eventMessages);

        return new PreparedTransaction(tempByteBuffer, eventBlockLength, transactionLength, positionInfosMap, eventMessages.length);
    }

    /**
     * Stores the prepared Transaction to fixed position. The position in the buffer is using the {@link WritePosition}
     * which ensures that multiples store operations wont interfere one another. Once the data is written the entire
     * transaction data is added into the dataFile and the indexes
     *
     * @param context            the context
     * @param writePosition       the position to store the transaction from
     * @param preparedTransaction the prepared transaction to be added
     */
    public void store(String context, WritePosition writePosition, PreparedTransaction preparedTransaction) {
        EventTypeContext eventTypeContext = new EventTypeContext(getType(), context);
        // The duplicate shares the mapped content but has its own position, so concurrent store
        // calls at different claimed positions do not move each other's cursor.
        ByteBuffer writeBuffer = writePosition.buffer.duplicate();
        writeBuffer.position(writePosition.position);
        // Copies the temp buffer from its position to its limit; the length slot copied here still
        // holds the 0 placeholder.
        writeBuffer.put(preparedTransaction.getTempByteBuffer());
        preparedTransaction.getPositionInfosMap().forEach((aggregateId, value) -> {
            // Offsets in the prepared map count from the start of the temp buffer, so adding the
            // claimed position makes them segment offsets; the first event at 7 claimed at
            // position 5 becomes 12.
            List<PositionInfo> updatedPositions = value.stream().map(pos -> new PositionInfo(pos.getPositionWithinSegment() + writePosition.position, pos.getAggregateSequenceNumber())).collect(Collectors.toList());
            index.add(eventTypeContext, writePosition.segment, aggregateId, updatedPositions);
        });
        // The length goes in last, after the data and the index entries, so isComplete sees a
        // non-zero slot only once the transaction is fully in place.
        writeBuffer.putInt(writePosition.position, preparedTransaction.getEventBlockLength());
        // Lets the context's Synchronizer re-check the write positions that claim registered.
        synchronizers.get(context).notifyWritePositions();

        requestCounter.inc();
        eventCounter.inc(preparedTransaction.getNumberOfEvents());
    }

    protected abstract void validateSequenceNumbers(EventMessage[] eventMessages, int maxSegmentsForId);

    /**
     * Writes a transaction received together with its starting token, using no-op callbacks, and
     * returns the token after its last event, such as 500 + 3 = 503.
     */
    public Long synchronize(String context, TransactionMessageWithToken transactionWithToken) {
        long start = System.currentTimeMillis();
        PreparedTransaction preparedTransaction = prepareStore(false, transactionWithToken.getEvents());
        WritePosition writePosition = claim(context, preparedTransaction.getTransactionLength(),
                                            transactionWithToken.getNrOfEvents(),
                                            s -> {
                                            }, t -> {
                });
        long next =  transactionWithToken.getToken() + transactionWithToken.getNrOfEvents();
        store(context, writePosition, preparedTransaction);
        if (getLog().isDebugEnabled()) {
            getLog().debug("synchronize {} - {} ms.", transactionWithToken.getToken(), System.currentTimeMillis() - start);
        }
        return next;
    }

    private int getEventBlockLength(EventMessage[] eventMessages) {
        // Each event takes a 4-byte length prefix in addition to its serialized bytes.
        int eventBlockLength = EVENT_LENGTH_BYTES * eventMessages.length;
        for (EventMessage message : eventMessages) {
            eventBlockLength += message.serializedLength();
        }
        return eventBlockLength;
    }

    /**
     * Claims the position in the buffer using the {@link WritePosition} to store a transaction with transactionLength
     *
     * @param context           the context
     * @param transactionLength the length of the transaction to store
     * @param numberOfEvents   the number of events to write
     * @param onCompleted       function to handle the successful storage and returns a confirmation token
     * @param onError           function to handle the error
     * @return the WritePosition to where the transaction should be written
     */
    public WritePosition claim(String context, int transactionLength, int numberOfEvents, Consumer<Long> onCompleted, Consumer<Throwable> onError) {

        EventTypeContext eventTypeContext = new EventTypeContext(getType(), context);

        // Non-null only after restoreWritePosition or rollbackTo has run for this context.
        AtomicReference<WritePosition> writePositionRef = writePositionRefPerContext.get(context);

        WritePosition writePosition;
        // The per-context lock serialises claims, including the segment switch, so only one thread
        // can roll a segment over.
        synchronized (writePositionRef) {
            do {
                // Returns the previous value, which is the claimed start; the stored value moves
                // on by numberOfEvents in sequence and transactionLength in position.
                writePosition = writePositionRef.getAndAccumulate(new WritePosition(numberOfEvents, transactionLength),
                                                                  (prev, x) -> prev.incrementedWith(x.sequence, x.position));
                // The check runs on the claimed (previous) value, while the stored value has
                // already moved past it.
                if (writePosition.isOverflow(transactionLength)) {
                    getLog().info("Creating new segment {}", writePosition.sequence);
                    // -1 in the claimed length slot marks the end of the old segment.
                    writePosition.buffer.putInt(writePosition.position, -1);

                    // The new segment is numbered by the sequence of the first event it will hold.
                    Datafile datafile = datafileManager.prepareDatafile(eventTypeContext, writePosition.sequence);
                    MappedByteBuffer writeBuffer = datafile.getWriteBuffer();
                    // The version byte and a zero transaction count leave the mapped buffer at
                    // position 5, which is where reset starts writing.
                    writeBuffer.put(FILE_VERSION);
                    writeBuffer.putInt(0);

                    index.init(eventTypeContext, writePosition.sequence);

                    // switch to new buffer
                    writePositionRef.set(writePosition.reset(writeBuffer, datafile));
                    storageCounter.inc();
                }
            } while (!writePosition.isWritable(transactionLength));
            // Registration happens under the lock, so the Synchronizer receives positions in the
            // order they were claimed.
            synchronizers.get(context).addWritePosition(writePosition, onCompleted, onError, numberOfEvents);
        }
        return writePosition;
    }

    /**
     * Returns the sequence the next event will get, or 0 for a context that has no write position.
     */
    public long getSequenceNumber(String context) {
        AtomicReference<WritePosition> writePositionRef = writePositionRefPerContext.get(context);
        if (writePositionRef == null) {
            return 0;
        }
        return writePositionRef.get().sequence;
    }

    /**
     * The trailing bytes are zeroed before the index and write position are rebuilt from the
     * latest segment.
     */
    private void restore(EventTypeContext eventTypeContext) {
        long latestSegmentNumber = datafileManager.getLatestSegmentNumber(eventTypeContext);
        datafileManager.prepareDatafile(new EventTypeContext(getType(), eventTypeContext.getContext()),
                                        latestSegmentNumber);
        recoverIfTransactionSizeNotWritten(eventTypeContext, latestSegmentNumber);
        index.restore(eventTypeContext, latestSegmentNumber);
        restoreWritePosition(eventTypeContext, latestSegmentNumber);
    }

    protected abstract Logger getLog() ;

    private Map<String, List<PositionInfo>> writeToBuffer(ByteBuffer writeBuffer, ProtobufEventMessage[] eventMessages) {
        try {
            Map<String, List<PositionInfo>> positionInfosMap = new HashMap<>();
            // The length slot stays 0 until store writes it, so the transaction reads as
            // incomplete until then.
            writeBuffer.putInt(0);          // placeholder for size
            writeBuffer.put(VERSION);
            writeBuffer.putShort((short) eventMessages.length);
            // The checksum covers only the length-prefixed events, from here up to where the
            // checksum is written.
            int eventsPosition = writeBuffer.position();
            Checksum checksum = new Checksum();
            for (EventMessage message : eventMessages) {
                // Only domain events are indexed, grouped by aggregate identifier along with their
                // aggregate sequence number.
                if (message.isDomainEvent()) {
                    List<PositionInfo> positionInfos = positionInfosMap.computeIfAbsent(message.aggregateIdentifier(),
                                                                                        i -> new ArrayList<>());
                    // The recorded position is that of the event's 4-byte length prefix, relative
                    // to the start of the temp buffer.
                    positionInfos.add(new PositionInfo(writeBuffer.position(), message.aggregateSequenceNumber()));
                }
                writeBuffer.putInt(message.serializedLength());
                message.writeData(writeBuffer);
            }
            writeBuffer.putInt(checksum.update(writeBuffer, eventsPosition, writeBuffer.position() - eventsPosition)
                                       .get());
            // Rewinding lets store copy the buffer from its first byte.
            writeBuffer.position(0);
            return positionInfosMap;
        } catch (IOException ioException) {
            throw new EventStoreException(ErrorCode.DATAFILE_WRITE_ERROR, "Write to buffer failed", ioException);
        }
    }

    private void restoreWritePosition(EventTypeContext eventTypeContext, long segmentNumber) {
        Datafile datafile = datafileManager.openDatafile(eventTypeContext, segmentNumber);
        MappedByteBuffer buffer = datafile.getWriteBuffer();
        buffer.position(0);
        SegmentFileAnalyzer info = SegmentFileAnalyzer.analyze(buffer, segmentNumber, false);
        // The next sequence is the segment number plus the events it holds; segment 1000 holding
        // 250 events gives 1250.
        WritePosition writePosition = new WritePosition(segmentNumber + info.getNrOfEvents(),
                                                        buffer.position() - TRANSACTION_LENGTH_BYTES,
                                                        buffer,
                                                        segmentNumber,
                                                        datafile);
        writePositionRefPerContext.computeIfAbsent(eventTypeContext.getContext(), c -> new AtomicReference<>())
                                  .set(writePosition);
        getLog().info("Restored write position to {}", writePosition);
    }

    /**
     * Passing true runs the full check, and the result carries the segment's event and error
     * counts.
     */
    public SegmentFileAnalyzer validate(EventTypeContext eventTypeContext, long segmentNumber) {
        getLog().info("Validating segment {}", segmentNumber);
        ByteBuffer buffer = datafileManager.openDatafile(eventTypeContext, segmentNumber).getReadBuffer();
        return SegmentFileAnalyzer.analyze(buffer, segmentNumber, true);
    }


    private void recoverIfTransactionSizeNotWritten(EventTypeContext eventTypeContext, long segmentNumber) {
        ByteBuffer buffer = datafileManager.openDatafile(eventTypeContext, segmentNumber).getWriteBuffer();
        try {
            SegmentFileAnalyzer.analyze(buffer, segmentNumber, false);
            // Zeroes every byte from where analyze leaves the buffer up to its limit.
            byte[] bytes = new byte[buffer.remaining()];
            buffer.put(bytes);
        } catch (RuntimeException re) {
            throw new EventStoreException(ErrorCode.DATAFILE_READ_ERROR,
                                          "Failed to move to last transaction for segmentNumber: " + segmentNumber,
                                          re);
        }
    }


    public void validate(EventTypeContext eventTypeContext) {
        AtomicInteger errorCount = new AtomicInteger(0);
        AtomicLong segmentNumber = new AtomicLong(0);
        datafileManager.getSegmentNumbers(eventTypeContext).forEach(segment -> {
            try {
                // Each segment number must equal the total events in the segments before it,
                // starting at 0; if segment 0 holds 120 events, the next must be 120.
                if (segment != segmentNumber.get()) {
                    getLog().warn("Expected segment {}, found {}", segmentNumber.get(), segment);
                    errorCount.incrementAndGet();
                }
                SegmentFileAnalyzer segmentInfo = validate(eventTypeContext, segment);
                errorCount.addAndGet(segmentInfo.getNrOfErrors());
                segmentNumber.addAndGet(segmentInfo.getNrOfEvents());
            } catch (Exception e) {
                getLog().warn("Unexpected error during validation", e);
                errorCount.incrementAndGet();
            }
        });
        // Throws only once, after every segment has been checked.
        if (errorCount.get() > 0) {
            throw new EventStoreException(ErrorCode.VALIDATION_FAILED, "Validation failed");
        }
    }

    /**
     * Closes the opened data files
     */
    private void close() {
        // Closes each context's current datafile; the first IOException is thrown out of forEach
        // and ends the loop.
        writePositionRefPerContext.values().forEach(positionRef -> {
            WritePosition position = positionRef.get();
            try {
                position.datafile.close();
            } catch (IOException e) {
                throw new EventStoreException(ErrorCode.DATAFILE_WRITE_ERROR,
                                              "Close failed for datafile segment: " + position.segment,
                                              e);
            }
        });
    }

    public abstract EventType getType();

    public void rollbackTo(String context, long safePoint) {
        // Write positions queued in the Synchronizer are cleared before any data moves.
        synchronizers.get(context).clear();
        EventTypeContext eventTypeContext = new EventTypeContext(getType(), context);

        AtomicReference<WritePosition> writePositionRef = writePositionRefPerContext.computeIfAbsent(context,
                                                                                                     k -> new AtomicReference<>());
        getLog().info("{} Rollback to {}, {}", getType(), safePoint, writePositionRef.get().sequence);
        // Nothing has been written past safePoint, so there is nothing to discard.
        if (writePositionRef.get().sequence < safePoint) return;
        // A safePoint below the current segment's first sequence lies in an earlier segment;
        // without the cleanup setting the lifecycle is aborted.
        if (writePositionRef.get().segment > safePoint && !storageProperties.isCleanupHackEnabled()) {
            getLog().warn("Rollback to previous segment not supported yet, aborting");
            lifecycleController.abort();
            return;
        }
        try {
            // Within the current segment, Math.max yields safePoint, because segment <= safePoint
            // here.
            if (writePositionRef.get().segment <= safePoint) {
                rollbackTo(eventTypeContext,
                           writePositionRef.get().segment,
                           writePositionRef.get().buffer,
                           Math.max(writePositionRef.get().segment, safePoint),
                           writePositionRef.get().datafile);
            } else {
                // cleanup hack
                writePositionRef.set(null);
                datafileManager.rollbackToSegment(eventTypeContext, safePoint);
                index.rollbackToSegment(eventTypeContext, safePoint);
                Datafile datafile = datafileManager.prepareDatafile(eventTypeContext,
                                                                    datafileManager.getLatestSegmentNumber(
                                                                            eventTypeContext));
                rollbackTo(eventTypeContext,
                           datafile.getSegment(),
                           datafile.getWriteBuffer(),
                           safePoint,
                           datafile);
            }
            // Restarts the Synchronizer from the position the private rollbackTo has just stored.
            synchronizers.get(context).init(writePositionRef.get());
        } catch (Exception ex) {
            // Any failure aborts the lifecycle instead of being thrown to the caller.
            getLog().error("Rollback to " + safePoint + " failed, aborting", ex);
            lifecycleController.abort();
        }
    }

    private void rollbackTo(EventTypeContext eventTypeContext,
                            long segment,
                            MappedByteBuffer buffer,
                            long sequenceNumber,
                            Datafile datafile) {
        // The analyzer leaves the buffer at a transaction boundary, and the result counts the
        // events and transactions before it.
        SegmentFileAnalyzer info = SegmentFileAnalyzer.position(buffer, segment, sequenceNumber);
        // With segment 1000 and target 1050, a boundary after 40 events gives 1040, so a warning
        // is logged and 1040 is used.
        if (info.getNrOfEvents() + segment != sequenceNumber) {
            getLog().warn("Failed to rollback to {}, not on a transaction boundary, rolling back to {}",
                          sequenceNumber,
                          info.getNrOfEvents() + segment);
        }
        int nextPosition = buffer.position();
        // A 0 length slot ends the readable data, so later transactions are no longer reached.
        buffer.putInt(0);
        // Writes the kept transaction count at offset 1, then moves back to the boundary.
        buffer.position(FILE_TX_COUNT_OFFSET);
        buffer.putInt(info.getNrOfTransactions());
        buffer.position(nextPosition);
        WritePosition writePosition = new WritePosition(segment + info.getNrOfEvents(),
                                                        nextPosition,
                                                        buffer,
                                                        segment,
                                                        datafile);
        writePositionRefPerContext.computeIfAbsent(eventTypeContext.getContext(), c -> new AtomicReference<>())
                                  .set(writePosition);
        getLog().info("Rolled back write position to {}", writePosition);

        // Rebuilds the index of the segment from its truncated contents.
        index.restore(eventTypeContext, writePosition.segment);
    }


    /**
     * An immutable cursor into a segment: the sequence of the next event, its byte offset, the
     * mapped buffer, the segment number and the datafile. Ordering and equality use only segment
     * and position.
     */
    static class WritePosition implements Comparable<WritePosition> {

        /**
         * Sentinel that incrementedWith returns once a position has run past the buffer;
         * isWritable rejects it.
         */
        static final WritePosition INVALID = new WritePosition(Long.MAX_VALUE,
                                                               Integer.MAX_VALUE,
                                                               null,
                                                               null,
                                                               null);
        private static final Comparator<WritePosition> writePositionComparator = Comparator.comparing(WritePosition::getSegment,
                                                                                                      Long::compareTo)
                                                                                           .thenComparing(
                                                                                                   WritePosition::getPosition,
                                                                                                   Integer::compareTo);
        final long sequence;
        final int position;
        final MappedByteBuffer buffer;
        final Long segment;
        final Datafile datafile;

        /**
         * claim uses this form as a delta of events and bytes, without a buffer.
         */
        WritePosition(long sequence, int length) {
            this(sequence, length, null, null, null);
        }

        WritePosition(long sequence, int position, MappedByteBuffer buffer, Long segment, Datafile datafile) {
            this.sequence = sequence;
            this.position = position;
            this.buffer = buffer;
            this.segment = segment;
            this.datafile = datafile;
        }

        /**
         * Starts a segment numbered by the current sequence, just after its 5-byte header (version
         * byte plus transaction count).
         */
        WritePosition reset(MappedByteBuffer buffer, Datafile datafile) {
            return new WritePosition(sequence,
                                     VERSION_BYTES + FILE_TX_COUNT_BYTES,
                                     buffer,
                                     sequence,
                                     datafile);
        }

        /**
         * Limit 1000, position 900, size 169: 904 < 1000, and 900 + 8 + 169 = 1077 > 1000, so it
         * overflows and a new segment is needed.
         */
        boolean isOverflow(int transactionSize) {
            return buffer != null
                    && position + TRANSACTION_LENGTH_BYTES < buffer.limit()
                    && (position + TRANSACTION_LENGTH_BYTES + TX_CHECKSUM_BYTES + transactionSize > buffer.limit());
        }

        Long getSegment() {
            return segment;
        }

        int getPosition() {
            return position;
        }

        /**
         * Capacity 1000, position 800, length 169: 800 + 169 + 8 = 977 <= 1000, so the slice is
         * writable.
         */
        boolean isWritable(int transactionLength) {
            // The INVALID sentinel and a position without a buffer are never writable. A claim
            // that is no overflow is writable, so one ending exactly at the limit fits.
            return this != INVALID && buffer != null && position + transactionLength + TRANSACTION_LENGTH_BYTES + TX_CHECKSUM_BYTES <= buffer.capacity();
        }


        /**
         * Adds the delta to both sequence and position, and propagates INVALID once this is
         * INVALID or its position is beyond capacity.
         */
        WritePosition incrementedWith(long sequence, int position) {
            if (this == INVALID || this.position > buffer.capacity()) {
                return INVALID;
            }
            return new WritePosition(this.sequence + sequence, this.position + position, buffer, segment, datafile);
        }

        /**
         * Non-zero once store has written the length, and also for the -1 end-of-segment marker.
         */
        boolean isComplete() {
            return buffer.getInt(position) != 0;
        }

        @Override
        public String toString() {
            return "WritePosition{" + "sequence=" + sequence + ", "
                    + "position=" + position + ", segment=" + segment +
                    '}';
        }

        @Override
        public int compareTo(@NotNull WritePosition that) {
            return writePositionComparator.compare(this, that);
        }

        /**
         * Sequence is ignored, which matches the comparator's use of segment and position.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            WritePosition that = (WritePosition) o;

            return position == that.position && (segment != null ? segment.equals(that.segment) : that.segment
                    == null);
        }

        @Override
        public int hashCode() {
            int result = position;
            result = 31 * result + (segment != null ? segment.hashCode() : 0);
            return result;
        }
    }
}

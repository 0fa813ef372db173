/*
 * Locates, lists and opens the segment files of each event type and context. Segments are
 * identified by a long number, and getSegmentNumberFor maps a sequence number onto one of them.
 */
package io.obrelia.eventstore.event.file;

import java.util.stream.Stream;

public interface DatafileManager {

    Datafile openDatafile(EventTypeContext eventTypeContext, long segment);

    Datafile prepareDatafile(EventTypeContext eventTypeContext, long segment);

    void initialize(EventTypeContext eventTypeContext, int skip);

    long getLatestSegmentNumber(EventTypeContext eventTypeContext);

    Stream<Long> getSegmentNumbers(EventTypeContext eventTypeContext);

    long getSegmentNumberFor(EventTypeContext eventTypeContext, long sequenceNumber);

    Stream<String> getBackupFilenames(EventTypeContext eventTypeContext, long lastSegmentBackedUp, long firstSegmentUnsafe);

    /**
     * Implementations that cannot drop segments past a token keep this default and throw.
     */
    default void rollbackToSegment(EventTypeContext eventTypeContext, long token) {
        throw new UnsupportedOperationException("rollback to previous segment not supported");
    }
}

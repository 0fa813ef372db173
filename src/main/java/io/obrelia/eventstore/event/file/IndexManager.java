/*
 * Defines how aggregate positions are indexed per context and segment, and looked up by sequence
 * number or as the latest position. restore, add and flush default to no-ops for implementations
 * that do not build indexes themselves, and rollbackToSegment defaults to failing. The default
 * helpers filter and test position sets for the lookup methods.
 */
package io.obrelia.eventstore.event.file;

import io.obrelia.eventstore.event.SegmentPositionInfo;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.stream.Collectors;

public interface IndexManager {

    /**
     * Name of the MapDB hash map that holds aggregate positions inside an index file.
     */
    String AGGREGATE_MAP = "aggregateMap";

    void init(EventTypeContext eventTypeContext, long segment);

    Map<Long, List<Integer>> getPositionInfos(EventTypeContext eventTypeContext, String aggregateId, long minSequenceNumber);

    Optional<SegmentPositionInfo> getLastPositionInfo(EventTypeContext eventTypeContext, String aggregateId, int maxSegments);

    Set<String> getKeys(EventTypeContext eventTypeContext, long segment);

    void delete(EventTypeContext eventTypeContext, long segment);

    default void restore(EventTypeContext eventTypeContext, long segment) {

    }

    default void add(EventTypeContext eventTypeContext, long segment, String aggregateId, List<PositionInfo> newPositionInfos) {

    }

    default void flush(EventTypeContext eventTypeContext, long segment) {

    }

    /**
     * Example: sequences 3, 4 and 5 at positions 100, 200 and 300, with a minimum of 4, give [200,
     * 300].
     */
    default List<Integer> mapPositionInfos(SortedSet<PositionInfo> positionInfos, long minSequenceNumber) {
        return positionInfos.stream()
                .filter(positionInfo -> positionInfo.getAggregateSequenceNumber() >= minSequenceNumber)
                .map(PositionInfo::getPositionWithinSegment)
                .sorted()
                .collect(Collectors.toList());
    }

    default boolean foundFirstSequenceNumber(SortedSet<PositionInfo> positionInfos, long minSequenceNumber) {
        // An empty set gives false. Otherwise it tests whether the set's first element, by the
        // set's own ordering, is at or below the minimum sequence number.
        return positionInfos.size() != 0 && positionInfos.first().getAggregateSequenceNumber() <= minSequenceNumber;

    }

    Long[] getIndexSegments(EventTypeContext eventTypeContext);

    /**
     * Orders positions with the highest aggregate sequence number first.
     */
    Comparator<PositionInfo> descendingSequenceComparator = (x,y) -> (int)(y.getAggregateSequenceNumber()-x.getAggregateSequenceNumber());

    default void rollbackToSegment(EventTypeContext eventTypeContext, long token) {
        // Implementations that do not override this reject any rollback.
        throw new UnsupportedOperationException("rollback to previous segment not supported");
    }
}

/*
 * Looks up where an aggregate's events lie by consulting one SingleContextIndexManager per event
 * type context, created on first use and shared by all later calls. Searches walk segments in the
 * order getSegments returns them. getPositionInfos collects matches until a segment holds the
 * first wanted sequence number. getLastPositionInfo returns a position from the first segment that
 * has any entry for the aggregate.
 */
package io.obrelia.eventstore.event.file;

import com.codahale.metrics.Histogram;
import com.codahale.metrics.MetricRegistry;

import io.obrelia.eventstore.FileStorageProperties;
import io.obrelia.eventstore.event.SegmentPositionInfo;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("second")
public class PersistedIndexManager implements IndexManager {
    private final Logger log = LoggerFactory.getLogger(PersistedIndexManager.class);
    private final FileStorageProperties fileStorageProperties;
    private final DatafileManager datafileManager;
    private final FilePathResolver filePathResolver;
    private final Histogram indexesReferencedHistogram;
    /**
     * Holds one index manager per context; entries are only ever added, never removed.
     */
    private final ConcurrentMap<EventTypeContext, SingleContextIndexManager> indexManagerMap = new ConcurrentHashMap<>();


    public PersistedIndexManager(FileStorageProperties fileStorageProperties,
                                 DatafileManager datafileManager, FilePathResolver filePathResolver, MetricRegistry metricRegistry) {

        this.fileStorageProperties = fileStorageProperties;
        this.datafileManager = datafileManager;
        this.filePathResolver = filePathResolver;
        this.indexesReferencedHistogram = metricRegistry.histogram(MetricRegistry.name(PersistedIndexManager.class, "indexesReferenced"));
    }

    @Override
    public void init(EventTypeContext eventTypeContext, long segment) {
        get(eventTypeContext).addSegment(segment);
    }

    @Override
    public Map<Long,List<Integer>> getPositionInfos(EventTypeContext eventTypeContext, String aggregateId,
                                                    long minSequenceNumber) {
        // Counts the segments consulted, recorded in finally so early returns and exceptions are
        // measured too.
        int count = 0;
        try {
            SingleContextIndexManager indexManager = get(eventTypeContext);

            SortedMap<Long,List<Integer>> result = new TreeMap<>();
            for (Long segment : indexManager.getSegments()) {
                count++;
                log.debug("Looking for {} in {}", aggregateId, segment);
               SortedSet<PositionInfo> positionInfos = indexManager.getPositions(segment, aggregateId);
                List<Integer> mappedPositionInfos = mapPositionInfos(positionInfos,minSequenceNumber);
                if( ! mappedPositionInfos.isEmpty()) result.put(segment,mappedPositionInfos);
                // Stops at the first segment reported to contain the minimum sequence number, so
                // segments after it are never read.
                if (foundFirstSequenceNumber(positionInfos, minSequenceNumber)) {
                    log.debug("Had to go back until index {} to return all event positions for {}", segment, aggregateId);
                    return result;
                }
            }
            return result;
        } finally {
            indexesReferencedHistogram.update(count);
        }
    }

    @Override
    public Optional<SegmentPositionInfo> getLastPositionInfo(EventTypeContext eventTypeContext, String aggregateId, int maxSegments) {
        SingleContextIndexManager indexManager = get(eventTypeContext);
        Long[] indices = indexManager.getSegments();
        int count = indices.length;
        // A negative maxSegments means no limit. With five segments, maxSegments 2 scans the first
        // two, and 0 scans none and returns empty.
        if( maxSegments >= 0 && indices.length > maxSegments) {
            count = maxSegments;
        }
        for( int i = 0 ; i < count ; i++) {
            SortedSet<PositionInfo> positionInfos = indexManager.getPositions(indices[i], aggregateId);
            if( positionInfos.size() > 0) {
                if( log.isDebugEnabled())
                    log.debug("Found {} in disk segment: {}, #positions: {}", aggregateId, indices[i], positionInfos.size());
                Long segment = indices[i];
                // Only the first segment with any positions is used; its positions are sorted with
                // descendingSequenceComparator and the first one becomes the result.
                return positionInfos.stream().sorted(descendingSequenceComparator)
                        .map(positionInfo -> new SegmentPositionInfo(segment,
                                positionInfo.getPositionWithinSegment(),
                                positionInfo.getAggregateSequenceNumber()))
                        .findFirst();
            }
        }
        return Optional.empty();
    }

    @Override
    public Set<String> getKeys(EventTypeContext eventTypeContext, long segment) {
        SingleContextIndexManager indexManager = get(eventTypeContext);
        // Returns the aggregate identifiers recorded in one segment's index.
        return indexManager.getIndex(segment).getKeys();
    }


    @Override
    public void delete(EventTypeContext eventTypeContext, long segment) {
        SingleContextIndexManager indexManager = get(eventTypeContext);
        indexManager.delete(segment);
    }

    @Override
    public Long[] getIndexSegments(EventTypeContext eventTypeContext) {
        SingleContextIndexManager indexManager = get(eventTypeContext);
        return indexManager.getSegments();
    }

    private SingleContextIndexManager get(EventTypeContext eventTypeContext) {
        // The lock on the map is shared by all contexts, so each context's manager is created at
        // most once and creations never overlap.
        synchronized (indexManagerMap) {
            return indexManagerMap.computeIfAbsent(eventTypeContext, k -> new SingleContextIndexManager(eventTypeContext, datafileManager,
                    filePathResolver, fileStorageProperties));
        }
    }

    @Override
    public void rollbackToSegment(EventTypeContext eventTypeContext, long token) {
        // Passes the rollback to this context's index manager, creating it if none exists yet.
        SingleContextIndexManager indexManager = get(eventTypeContext);
        indexManager.rollbackToSegment(token);
    }
}

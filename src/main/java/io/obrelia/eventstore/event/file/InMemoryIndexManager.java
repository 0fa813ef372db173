/*
 * Builds per-segment aggregate indexes in memory for segments still being written and passes
 * flushed segments to a delegate IndexManager qualified "second". Each in-memory segment maps an
 * aggregate identifier to a sorted set of PositionInfo, which pairs a position in the file with an
 * aggregate sequence number. init starts an empty map, add fills it, and flush writes it to a
 * MapDB hash map file and a bloom filter. flush then registers the segment with the delegate and
 * drops it from memory. Lookups scan the in-memory segments newest first, then ask the delegate.
 */
package io.obrelia.eventstore.event.file;

import com.codahale.metrics.MetricRegistry;

import io.obrelia.eventstore.FileStorageProperties;
import io.obrelia.eventstore.event.EventMessageWithToken;
import io.obrelia.eventstore.event.PersistedBloomFilter;
import io.obrelia.eventstore.event.SegmentPositionInfo;
import io.obrelia.eventstore.exception.ErrorCode;
import io.obrelia.eventstore.exception.EventStoreException;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.stream.Collectors;

import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mapdb.HTreeMap;
import org.mapdb.Serializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

@Primary
@Component
public class InMemoryIndexManager implements IndexManager {

    private final Logger log = LoggerFactory.getLogger(InMemoryIndexManager.class);


    private final FileStorageProperties fileStorageProperties;
    /**
     * Used only by restore, to reread a segment's events when rebuilding its in-memory index.
     */
    private final DatafileManager datafileManager;
    private final FilePathResolver filePathResolver;
    private final IndexManager delegatedIndexManager;
    private final MetricRegistry metricRegistry;

    /**
     * Layout is context, then segment number in sorted order, then aggregate identifier, then
     * positions. The skip-list map gives the newest-first order that the lookups use.
     */
    private final ConcurrentMap<EventTypeContext, ConcurrentNavigableMap<Long, Map<String, SortedSet<PositionInfo>>>> positionsPerSegmentMap = new ConcurrentHashMap<>();

    public InMemoryIndexManager(FileStorageProperties fileStorageProperties,
                                DatafileManager datafileManager, FilePathResolver filePathResolver,
                                @Qualifier("second") IndexManager delegatedIndexManager,
                                MetricRegistry metricRegistry) {
        this.fileStorageProperties = fileStorageProperties;
        this.datafileManager = datafileManager;
        this.filePathResolver = filePathResolver;
        this.delegatedIndexManager = delegatedIndexManager;
        this.metricRegistry = metricRegistry;
    }


    @Override
    public void init(EventTypeContext eventTypeContext, long segment) {
        ConcurrentNavigableMap<Long, Map<String, SortedSet<PositionInfo>>> positionsPerSegment = get(eventTypeContext);
        // Replaces any existing map for this segment with an empty one.
        positionsPerSegment.put(segment, new ConcurrentHashMap<>());
    }

    @Override
    public void restore(EventTypeContext eventTypeContext, long segment) {
        init(eventTypeContext, segment);
        // After the delegate's copy is deleted, this segment is served only from the rebuilt
        // in-memory map.
        delegatedIndexManager.delete(eventTypeContext, segment);


        Map<String, SortedSet<PositionInfo>> map = get(eventTypeContext).get(segment);

        // try-with-resources closes the datafile once every event has been read.
        try( Datafile datafile = datafileManager.openDatafile(eventTypeContext, segment)) {
            DatafileReader reader = new DatafileReader(datafile, segment);
            EventMessageWithToken eventMessageWithToken = reader.nextEvent();
            while (eventMessageWithToken != null) {
                // Only domain events carry an aggregate identifier and sequence number, so other
                // events are not indexed.
                if (eventMessageWithToken.getEventMessage().isDomainEvent()) {
                    map.computeIfAbsent(eventMessageWithToken.getEventMessage().aggregateIdentifier(), k -> new ConcurrentSkipListSet<>()).add(new PositionInfo(eventMessageWithToken.getPositionInFile(), eventMessageWithToken.getEventMessage().aggregateSequenceNumber()));
                }
                eventMessageWithToken = reader.nextEvent();

            }
        } catch (Exception e) {
            // Any read or parse failure aborts the restore as a RuntimeException.
            throw new RuntimeException("corrupt event flush", e);
        }
    }

    @Override
    public void add(EventTypeContext eventTypeContext, long segment, String aggregateId, List<PositionInfo> newPositionInfos) {
        Map<String, SortedSet<PositionInfo>> map = get(eventTypeContext).get(segment);
        // Positions for a segment that was never initialized here, or was already flushed, are
        // dropped silently.
        if( map == null) return;
        map.computeIfAbsent(aggregateId, k -> new ConcurrentSkipListSet<>()).addAll(newPositionInfos);
    }

    @Override
    public void flush(EventTypeContext eventTypeContext, long segment) {
        Map<String, SortedSet<PositionInfo>> positions = get(eventTypeContext).get(segment);

        File tempFile = filePathResolver.getIndexTemp(eventTypeContext, segment);
        log.debug("Writing to file: {}", tempFile);

        // The file uses memory mapping, the cleaner hack, and initial and increment sizes from the
        // storage properties.
        DB db = DBMaker.fileDB(tempFile)
                .fileMmapEnable()
                .cleanerHackEnable()
                .allocateStartSize(fileStorageProperties.getIndexInitialSize())
                .allocateIncrement(fileStorageProperties.getIndexNextSize())
                .make();
        log.debug("adding map to db {}", segment);
        HTreeMap<String, SortedSet<PositionInfo>> aggregateMap =
                db.hashMap(AGGREGATE_MAP, Serializer.STRING, PositionInfoSerializer.get()).createOrOpen();
        aggregateMap.putAll(positions);
        log.debug("added map to db {}", segment);
        // Closing the database first makes the temp file complete before it receives the final
        // index name.
        db.close();
        // The final index name only appears once the file is fully written; a failed rename is
        // reported as an index write error.
        if( !tempFile.renameTo(filePathResolver.getIndex(eventTypeContext, segment))) {
            throw new EventStoreException(ErrorCode.INDEX_WRITE_ERROR, "Failed to rename index file:" + tempFile);
        }
        log.debug("Flushed db {}",segment);

        // The bloom filter is sized for the number of distinct aggregates in this segment, at the
        // configured false-positive probability.
        PersistedBloomFilter filter = new PersistedBloomFilter(filePathResolver.getBloomfilter(eventTypeContext, segment).getAbsolutePath(), positions.keySet().size(), fileStorageProperties.getBloomIndexFpp());
        filter.create();
        filter.insertAll(positions.keySet());
        filter.store();

        // The delegate learns about the segment before it is removed from memory, so a concurrent
        // lookup finds it in one place or the other.
        delegatedIndexManager.init(eventTypeContext, segment);
        positionsPerSegmentMap.get(eventTypeContext).remove(segment);

    }

    @Override
    public Long[] getIndexSegments(EventTypeContext eventTypeContext) {
        return delegatedIndexManager.getIndexSegments(eventTypeContext);
    }

    @Override
    public Map<Long, List<Integer>> getPositionInfos(EventTypeContext eventTypeContext, String aggregateId, long minSequenceNumber) {
        ConcurrentNavigableMap<Long, Map<String, SortedSet<PositionInfo>>> positionsPerSegment = get(eventTypeContext);
        SortedMap<Long, List<Integer>> result = new TreeMap<>();
        log.debug("Looking for positions of {} starting with {}", aggregateId, minSequenceNumber);
        // Newest segment first, so the most recent events are collected before older ones.
        Set<Long> segments = positionsPerSegment.descendingKeySet();
        for (Long segment : segments) {
            Map<String, SortedSet<PositionInfo>> positions = positionsPerSegment.get(segment);
            // A segment flushed meanwhile is gone from memory; the delegate has it by now.
            SortedSet<PositionInfo> positionInfos = positions == null ? null : positions.get(aggregateId);
            if (positionInfos != null) {
                // Keeps the positions whose sequence number is at or above the minimum, ordered by
                // file position.
                List<Integer> mappedPositionInfos = mapPositionInfos(positionInfos, minSequenceNumber);
                if (!mappedPositionInfos.isEmpty()) {
                    result.put(segment, mappedPositionInfos);
                }
                // Stops when this segment's first entry is already at or below the minimum.
                // Example: with a minimum of 5 and sequences 4 to 9 here, the first entry is 4, so
                // older segments cannot hold anything more that is needed.
                if (foundFirstSequenceNumber(positionInfos, minSequenceNumber)) {
                    log.debug("Returned all event positions from memory for {}", aggregateId);
                    return result;
                }
            }
        }
        log.debug("Not found in memory - {}", aggregateId);
        // Segments returned by the delegate are merged into the same sorted result, keyed by
        // segment number.
        result.putAll(delegatedIndexManager.getPositionInfos(eventTypeContext, aggregateId, minSequenceNumber));
        return result;
    }


    @Override
    public Optional<SegmentPositionInfo> getLastPositionInfo(EventTypeContext eventTypeContext, String aggregateId, int maxSegments) {
        ConcurrentNavigableMap<Long, Map<String, SortedSet<PositionInfo>>> positionsPerSegment = get(eventTypeContext);

        Set<Long> segments = positionsPerSegment.descendingKeySet();
        for (Long segment : segments) {
            Map<String, SortedSet<PositionInfo>> positions = positionsPerSegment.get(segment);
            if (positions != null) {
                SortedSet<PositionInfo> positionInfos = positions.get(aggregateId);
                if (positionInfos != null) {
                    if (log.isDebugEnabled()) {
                        log.debug("Found {} in memory segment: {}, #positions: {}", aggregateId, segment, positionInfos.size());
                    }
                    // descendingSequenceComparator puts the highest sequence number first. The result
                    // is the last event of the aggregate in the newest in-memory segment that has
                    // it.
                    return positionInfos.stream()
                            .sorted(descendingSequenceComparator)
                            .map(positionInfo -> new SegmentPositionInfo(segment, positionInfo.getPositionWithinSegment(), positionInfo.getAggregateSequenceNumber()))
                            .findFirst();
                }
            }
        }

        // maxSegments only limits the delegate's search; the in-memory scan covers every segment
        // held here.
        return delegatedIndexManager.getLastPositionInfo(eventTypeContext, aggregateId, maxSegments);
    }

    /**
     * Creates the per-context map on first use, so every call leaves an entry for the context.
     */
    private ConcurrentNavigableMap<Long, Map<String, SortedSet<PositionInfo>>> get(EventTypeContext eventTypeContext) {
        synchronized (positionsPerSegmentMap) {
            return positionsPerSegmentMap.computeIfAbsent(eventTypeContext, k -> new ConcurrentSkipListMap<>());
        }
    }

    @Override
    public Set<String> getKeys(EventTypeContext eventTypeContext, long segment) {
        Map<String, SortedSet<PositionInfo>> positionsPerSegment = get(eventTypeContext).get(segment);

        if( positionsPerSegment != null) {
            // Returns the live key set of the in-memory map, not a copy.
            return positionsPerSegment.keySet();
        }
        return delegatedIndexManager.getKeys(eventTypeContext, segment);
    }

    @Override
    public void delete(EventTypeContext eventTypeContext,long segment) {
        ConcurrentNavigableMap<Long, Map<String, SortedSet<PositionInfo>>> positionsPerSegment = get(eventTypeContext);
        // A segment held in memory is removed here only; the delegate is asked only for segments
        // it owns.
        if( positionsPerSegment.containsKey(segment)) {
            positionsPerSegment.remove(segment);
            return;
        }

        delegatedIndexManager.delete(eventTypeContext, segment);
    }

    @Override
    public void rollbackToSegment(EventTypeContext eventTypeContext, long token) {
        ConcurrentNavigableMap<Long, Map<String, SortedSet<PositionInfo>>> positionsPerSegment = get(eventTypeContext);

        // Example: with token 1000 and segments 0, 1000 and 2000 in memory, only 2000 is removed.
        List<Long> toDelete = positionsPerSegment.entrySet().stream().filter(entry -> entry.getKey() > token).map(Map.Entry::getKey).collect(Collectors.toList());
        toDelete.forEach(positionsPerSegment::remove);

        delegatedIndexManager.rollbackToSegment(eventTypeContext, token);
    }
}

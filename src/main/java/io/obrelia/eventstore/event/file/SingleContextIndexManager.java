/*
 * Keeps the per-segment indexes for one context and event type: each index is a read-only,
 * memory-mapped MapDB file mapping aggregate ids to sorted event positions, with a bloom filter
 * per segment used to skip segments that cannot hold an aggregate. On construction the storage
 * directory is scanned and every segment number except the highest is recorded, newest first.
 * addSegment then puts new segments at the front, keeps them open as managed indexes and trims the
 * open indexes and cached bloom filters from the lowest segment numbers. getPositions checks the
 * bloom filter before opening an index. An index file that fails to open is rebuilt from the
 * segment's datafile, along with a new bloom filter.
 */
package io.obrelia.eventstore.event.file;

import io.obrelia.eventstore.FileStorageProperties;
import io.obrelia.eventstore.event.EventMessageWithToken;
import io.obrelia.eventstore.event.EventType;
import io.obrelia.eventstore.event.PersistedBloomFilter;
import io.obrelia.eventstore.exception.ErrorCode;
import io.obrelia.eventstore.exception.EventStoreException;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mapdb.Serializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SingleContextIndexManager {
    private final Logger logger = LoggerFactory.getLogger(SingleContextIndexManager.class);
    /**
     * Managed indexes kept open for the newest segments; the sorted keys let pollFirstEntry evict
     * the lowest segment number first.
     */
    private final ConcurrentSkipListMap<Long, Index> indexMap = new ConcurrentSkipListMap<>();
    /**
     * Filled lazily by notInBloomIndex; a null from loadBloomFilter is not stored by
     * computeIfAbsent, so a segment without a filter file is checked again on every lookup.
     */
    private final ConcurrentNavigableMap<Long, PersistedBloomFilter> bloomFilterPerSegment = new ConcurrentSkipListMap<>();
    /**
     * One thread whose only job here is the delayed close of indexes evicted by addSegment.
     */
    private final ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(1);
    private final EventTypeContext eventTypeContext;
    private final DatafileManager datafileManager;
    private final FilePathResolver filePathResolver;
    private final FileStorageProperties fileStorageProperties;
    /**
     * Segment numbers in descending order: init adds them sorted high to low and addSegment
     * inserts at position 0.
     */
    private final CopyOnWriteArrayList<Long> indicesOnDisk = new CopyOnWriteArrayList<>();

    private final int maxBloomFiltersInMemory;


    public SingleContextIndexManager(EventTypeContext eventTypeContext,
                                     DatafileManager datafileManager,
                                     FilePathResolver filePathResolver,
                                     FileStorageProperties fileStorageProperties) {
        this.eventTypeContext = eventTypeContext;
        this.datafileManager = datafileManager;
        this.filePathResolver = filePathResolver;
        this.fileStorageProperties = fileStorageProperties;
        this.maxBloomFiltersInMemory = fileStorageProperties.getMaxBloomfiltersInMemory();
        String suffix = fileStorageProperties.getEventsSuffix();
        // Snapshot contexts list snapshot files instead of event files.
        if (EventType.Snapshot.equals(eventTypeContext.getEventType())) {
            suffix = fileStorageProperties.getSnapshotSuffix();
        }
        init(suffix);
    }

    private void init(String suffix) {
        // Without a storage directory the segment list simply stays empty.
        if (!Files.exists(fileStorageProperties.getStorage(eventTypeContext.getContext()))) {
            return;
        }
        try (Stream<Path> files = Files.list(fileStorageProperties.getStorage(eventTypeContext.getContext()))) {
            // The segment number is the file name up to its first dot; for files 0, 100 and 200
            // the list becomes [100, 0].
            files
                    .filter(path ->  path.toString().endsWith(suffix))
                    .map(path -> {
                        String filename = path.getFileName().toString();
                        return Long.valueOf(filename.substring(0, filename.indexOf(".")));
                    })
                    .sorted(Comparator.reverseOrder()).skip(1)  // skip the latest segment
                    .forEach(indicesOnDisk::add);

        } catch (IOException e) {
            // A failure to list the directory is rethrown unchecked, so the constructor fails.
            throw new RuntimeException("snapshot storage corrupt");
        }
    }

    /**
     * Opens the new segment's index as managed, so getPositions does not close it, and records the
     * segment as the newest one on disk.
     */
    public void addSegment(long segment) {
        indexMap.put(segment, new Index(segment, true));
        indicesOnDisk.add(0, segment);
        // With a window size of 10, adding an eleventh segment evicts the lowest-numbered open
        // index.
        while (indexMap.size() > fileStorageProperties.getIndexWindowSize()) {
            Map.Entry<Long, Index> entry = indexMap.pollFirstEntry();
            // Evicted indexes were managed, so their Index.close does nothing; the scheduled task
            // two seconds later is what closes the db.
            logger.debug("Closing {} index {}", eventTypeContext.getEventType(), entry.getKey());
            // close the db with a delay
            scheduledExecutorService.schedule(() -> entry.getValue().db.close(), 2, TimeUnit.SECONDS);
        }
        // The bloom filter limit is enforced only here, so lookups through notInBloomIndex can
        // exceed it until the next addSegment.
        while (bloomFilterPerSegment.size() > maxBloomFiltersInMemory) {
            Map.Entry<Long, PersistedBloomFilter> removed = bloomFilterPerSegment.pollFirstEntry();
            logger.debug("Removed bloomfilter for {} from memory", removed.getKey());
        }
    }

    /**
     * Returns the open managed index when the segment is in the window, otherwise opens a new
     * unmanaged one that the caller must close to release the file.
     */
    public Index getIndex(long segment) {
        Index index = indexMap.get(segment);
        if (index == null) {
            index = new Index(segment, false);
        }
        return index;
    }

    /**
     * Returns an empty set without opening the index when the bloom filter rules the aggregate
     * out.
     */
    public SortedSet<PositionInfo> getPositions(Long segment, String aggregateId) {
        if(notInBloomIndex(segment, aggregateId)) {
            return Collections.emptySortedSet();
        }

        // try-with-resources closes only unmanaged indexes; managed ones stay open for later
        // lookups.
        try (Index index = getIndex(segment)) {
            logger.debug("Opening index {} to look for {} belonging to aggregate with id {}", segment, eventTypeContext.getEventType(), aggregateId);
            return index.getPositions(aggregateId);
        }
    }

    private boolean notInBloomIndex(Long segment, String aggregateId) {
        PersistedBloomFilter persistedBloomFilter = bloomFilterPerSegment.computeIfAbsent(segment, i -> loadBloomFilter(segment));
        // A missing filter yields false, so the index is searched rather than the segment skipped.
        boolean notInBloomIndex = persistedBloomFilter != null && !persistedBloomFilter.mightContain(aggregateId);
        logger.debug("Checking in bloomFilter: {} for {}, outcome is: {} ", persistedBloomFilter, segment, notInBloomIndex);
        return notInBloomIndex;
    }

    private PersistedBloomFilter loadBloomFilter(Long segment) {
        PersistedBloomFilter filter = new PersistedBloomFilter(filePathResolver.getBloomfilter(eventTypeContext, segment).getAbsolutePath(),
                0, 0.03f);
        // A null result means no filter is cached for this segment.
        if( !filter.fileExists())
            return null;
        filter.load();
        return filter;
    }

    /**
     * Copy of the segment numbers, newest first; the latest segment from startup is not included.
     */
    public Long[] getSegments() {
        return indicesOnDisk.toArray(new Long[0]);
    }

    /**
     * Deletes every recorded segment above the given value; with segments [300, 200, 100] and 150
     * it deletes 300 and 200. The stream runs over a CopyOnWriteArrayList snapshot, so delete can
     * remove entries while it runs.
     */
    public void rollbackToSegment(long token) {
        indicesOnDisk.stream()
                .filter(e -> e > token)
                .forEach(this::delete);
    }


    /**
     * Closes an open managed index at once, drops cached state, then deletes the index and bloom
     * filter files, wrapping a delete failure in an EventStoreException.
     */
    public void delete(long segment) {
        Index index = indexMap.remove(segment);
        if (index != null) {
            index.db.close();
        }
        bloomFilterPerSegment.remove(segment);
        // The long is boxed, so this removes the element with that value, not the one at that
        // position.
        indicesOnDisk.remove(segment);
        File path = filePathResolver.getIndex(eventTypeContext, segment);
        if (path.exists()) {
            logger.info("Delete index: {}", path);
            try {
                CleanUtils.deleteFile(path, 5);
            } catch (Exception ex) {
                throw new EventStoreException( ErrorCode.DATAFILE_WRITE_ERROR,"Failed to delete index: " + path, ex);
            }
        }
        path = filePathResolver.getBloomfilter(eventTypeContext, segment);
        if (path.exists()) {
            logger.info("Delete bloom filter: {}", path);
            try {
                CleanUtils.deleteFile(path, 5);
            } catch (Exception ex) {
                throw new EventStoreException( ErrorCode.DATAFILE_WRITE_ERROR,"Failed to delete bloom filter: " + path, ex);
            }
        }
    }

    /**
     * One segment's aggregate-to-positions map; the managed flag decides whether close releases
     * the db.
     */
    public class Index implements Closeable {
        private final Map<String, SortedSet<PositionInfo>> positions;
        private final DB db;
        private final boolean managed;


        /**
         * Opens the file read-only, memory-mapped and without a file lock; any RuntimeException
         * while opening switches to rebuilding the index from the datafile.
         */
        private Index(long segment, boolean managed) {
            this.managed = managed;
            logger.debug("Opening index : {}", filePathResolver.getIndex(eventTypeContext, segment));
            DB tempDB;
            try {
                DBMaker.Maker maker = DBMaker.fileDB(filePathResolver.getIndex(eventTypeContext, segment))
                        .readOnly()
                        .fileMmapEnable()
                        .fileLockDisable();
                if( fileStorageProperties.isIndexCleanupHackEnabled()) {
                    maker.cleanerHackEnable();
                }
                tempDB = maker.make();
            } catch (RuntimeException ex) {
                logger.warn("Failed to open index for segment {}, reason: {}, recreating the index from datafile", segment, ex.getMessage());
                tempDB = recreate(segment);
            }
            this.db = tempDB;

            this.positions = db.hashMap(IndexManager.AGGREGATE_MAP, Serializer.STRING, PositionInfoSerializer.get()).createOrOpen();
        }

        /**
         * Rebuilds the index from the datafile and returns it reopened read-only.
         */
        private synchronized DB recreate(long segment) {
            if( db != null) return db;

            Map<String, SortedSet<PositionInfo>> positions = new HashMap<>();

            String path = filePathResolver.getIndex(eventTypeContext, segment).getAbsolutePath();

            boolean fixed = false;
            // When the index file exists but could not be opened, the rebuild goes to a ".fixed"
            // file next to it, and an existing ".fixed" file is reused without reading the
            // datafile again.
            if( Files.exists(Paths.get(path))) {
                path = path + ".fixed";
                fixed = Files.exists(Paths.get(path));
            }
            if( ! fixed) {
                // Scans every event in the segment; only domain events are indexed, each by
                // aggregate id with its file position and aggregate sequence number.
                try (Datafile datafile = datafileManager.openDatafile(eventTypeContext, segment)) {
                    DatafileReader reader = new DatafileReader(datafile, segment);
                    EventMessageWithToken eventMessageWithToken = reader.nextEvent();
                    while( eventMessageWithToken != null) {
                        if( eventMessageWithToken.getEventMessage().isDomainEvent() ) {
                            positions.computeIfAbsent(eventMessageWithToken.getEventMessage().aggregateIdentifier(),
                                    k-> new ConcurrentSkipListSet<>())
                                    .add(new PositionInfo(eventMessageWithToken.getPositionInFile(),
                                            eventMessageWithToken.getEventMessage().aggregateSequenceNumber()));

                        }
                        eventMessageWithToken = reader.nextEvent();
                    }
                    // Builds the db in a temporary file and renames it afterwards, so the target
                    // path only appears once the db is complete and closed.
                    File tempFile = filePathResolver.getIndexTemp(eventTypeContext, segment);
                    DB recreatedDB = DBMaker.fileDB(tempFile)
                            .fileMmapEnable()
                            .cleanerHackEnable()
                            .allocateStartSize(fileStorageProperties.getIndexInitialSize())
                            .allocateIncrement(fileStorageProperties.getIndexNextSize())
                            .make();
                    logger.debug("adding map to db {}", segment);
                    recreatedDB.hashMap(IndexManager.AGGREGATE_MAP, Serializer.STRING, PositionInfoSerializer.get())
                            .createOrOpen()
                            .putAll(positions);
                    logger.debug("added map to db {}", segment);
                    // Closed before the rename so its data is written out and the file is
                    // released.
                    recreatedDB.close();
                    if( ! tempFile.renameTo(new File(path))) {
                        throw new IOException("Failed to rename index file: " + tempFile);
                    }
                    logger.debug("Flushed db {}", segment);

                    // Sized to the number of distinct aggregates with the configured
                    // false-positive rate; an already cached filter for this segment is not
                    // replaced.
                    PersistedBloomFilter filter = new PersistedBloomFilter(filePathResolver.getBloomfilter(eventTypeContext, segment).getAbsolutePath(),
                            positions.keySet().size(), fileStorageProperties.getBloomIndexFpp());
                    filter.create();
                    filter.insertAll(positions.keySet());
                    filter.store();
                } catch (Exception e) {
                    // Any failure, including a failed rename, leaves the Index constructor with an
                    // INDEX_WRITE_ERROR.
                    throw new EventStoreException(ErrorCode.INDEX_WRITE_ERROR, "Restore of index from datafile failed", e);
                }
            }
            // The rebuilt or reused file is opened with the same settings as a normal index.
            DBMaker.Maker maker = DBMaker.fileDB(path)
                    .readOnly()
                    .fileMmapEnable()
                    .fileLockDisable();
            if( fileStorageProperties.isIndexCleanupHackEnabled()) {
                maker.cleanerHackEnable();
            }
            return maker.make();
        }


        public SortedSet<PositionInfo> getPositions(String aggregateId) {
            SortedSet<PositionInfo> aggregatePositions = positions.get(aggregateId);

            // An unknown aggregate gives an empty set, never null.
            return aggregatePositions == null ? Collections.emptySortedSet() : aggregatePositions;
        }

        public Set<String> getKeys() {
            // Key set of the db-backed map.
            return positions.keySet();
        }

        @Override
        public void close() {
            // Managed indexes belong to the manager and are closed by eviction or delete instead.
            if( !managed) {
                db.close();
            }
        }
    }
}

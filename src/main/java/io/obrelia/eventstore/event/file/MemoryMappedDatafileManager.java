/*
 * Keeps a sliding window of the newest segments of each event type mapped read-only into memory,
 * and passes everything outside that window to a delegate DatafileManager. initialize maps the
 * newest segments after a skip count, then initializes the delegate with a larger skip.
 * prepareDatafile adds a segment and evicts the oldest ones to the delegate once the window is too
 * big. Lookups check the window first and fall back to the delegate, while segment listing always
 * comes from the delegate.
 */
package io.obrelia.eventstore.event.file;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;

import io.obrelia.eventstore.FileStorageProperties;
import io.obrelia.eventstore.exception.ErrorCode;
import io.obrelia.eventstore.exception.EventStoreException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.Function;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Qualifier("second")
@Component
public class MemoryMappedDatafileManager implements DatafileManager {

    private final Logger logger = LoggerFactory.getLogger(MemoryMappedDatafileManager.class);
    /**
     * Per event type context, mapped segments keyed by segment number in ascending order, so the
     * first entry is the oldest segment and the first descending key is the newest.
     */
    private final ConcurrentMap<EventTypeContext, ConcurrentNavigableMap<Long, Datafile>> datafilesMap = new ConcurrentHashMap<>();
    private final FileStorageProperties fileStorageProperties;
    private final FilePathResolver filePathResolver;
    private final DatafileManager delegatedDatafileManager;
    private final Counter fileOpenedCounter;
    private final Counter fileClosedCounter;

    /**
     * Both counters are named after this class; a MetricRegistry returns the existing counter when
     * the name is already registered.
     */
    public MemoryMappedDatafileManager(FileStorageProperties fileStorageProperties, FilePathResolver filePathResolver,
                                       @Qualifier("third") DatafileManager delegatedDatafileManager, MetricRegistry registry) {
        this.fileStorageProperties = fileStorageProperties;
        this.filePathResolver = filePathResolver;
        this.delegatedDatafileManager = delegatedDatafileManager;
        this.fileClosedCounter = registry.counter(getClass().getName() + ".filesClosed");
        this.fileOpenedCounter = registry.counter(getClass().getName() + ".filesOpened");
    }

    @Override
    public Datafile openDatafile(EventTypeContext eventTypeContext, long segment) {
        ConcurrentNavigableMap<Long, Datafile> datafileMap = datafilesMap.computeIfAbsent(eventTypeContext, k -> new ConcurrentSkipListMap<>());
        Datafile datafile = datafileMap.get(segment);
        if( datafile != null) return datafile;
        return delegatedDatafileManager.openDatafile(eventTypeContext, segment);
    }

    @Override
    public void initialize(EventTypeContext eventTypeContext, int skip) {
        ConcurrentNavigableMap<Long, Datafile> map = new ConcurrentSkipListMap<>();
        getSegmentNumbers(eventTypeContext)
                .sorted(Comparator.reverseOrder())
                .skip(skip)
                .limit(fileStorageProperties.getDatafileWindowSize() )
                .forEach(segment -> {
                    logger.debug("Loading {} file {}", eventTypeContext.getEventType(), segment);
                    map.put(segment, getDatafile(eventTypeContext, segment));
                });
        // Replaces any window already held for this context rather than merging into it.
        datafilesMap.put(eventTypeContext, map);
        delegatedDatafileManager.initialize(eventTypeContext, skip+fileStorageProperties.getDatafileWindowSize() );
    }

    /**
     * Maps maxSegmentSize bytes from offset 0 whatever the file length; the mapping stays usable
     * after try-with-resources closes the channel. An IOException surfaces unchecked, and the
     * opened counter moves only on success.
     */
    private Datafile getDatafile(EventTypeContext eventTypeContext, Long segment) {
        try (FileChannel fileChannel = new RandomAccessFile(filePathResolver.getDatafile(eventTypeContext, segment), "r").getChannel()) {
            final MappedByteBuffer buffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, 0, fileStorageProperties.getMaxSegmentSize());
            fileOpenedCounter.inc();
            return new BufferedDatafile(buffer,segment, fileStorageProperties.isCleanupHackEnabled());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Datafile prepareDatafile(EventTypeContext eventTypeContext, long segment) {
        Datafile result = getDatafile(eventTypeContext, segment);
        datafilesMap.computeIfAbsent(eventTypeContext, k -> new ConcurrentSkipListMap<>()).put(segment, result);
        datafilesMap.compute(eventTypeContext, (k, v) -> {
            // With window size 2 holding 1000 and 2000, preparing 3000 gives three entries, so
            // 1000, the lowest key, is polled and passed to the delegate's prepareDatafile.
            while( v.size() > fileStorageProperties.getDatafileWindowSize()) {
                long segmentToEvict = v.pollFirstEntry().getKey();
                logger.debug("Evicting segment {}", segmentToEvict);
                delegatedDatafileManager.prepareDatafile(eventTypeContext, segmentToEvict);
                fileClosedCounter.inc();
            }
            return v;
        });
        return result;
    }

    @Override
    public long getLatestSegmentNumber(EventTypeContext eventTypeContext) {
        ConcurrentNavigableMap<Long, Datafile> datafileMap = datafilesMap.get(eventTypeContext);
        if( datafileMap != null && ! datafileMap.isEmpty()) {
            return datafileMap.descendingKeySet().first();
        }
        return delegatedDatafileManager.getLatestSegmentNumber(eventTypeContext);
    }

    @Override
    public Stream<Long> getSegmentNumbers(EventTypeContext eventTypeContext) {
        return delegatedDatafileManager.getSegmentNumbers(eventTypeContext);
    }

    @Override
    public long getSegmentNumberFor(EventTypeContext eventTypeContext, long sequenceNumber) {
        ConcurrentNavigableMap<Long, Datafile> datafileMap = datafilesMap.get(eventTypeContext);
        if( datafileMap != null && ! datafileMap.isEmpty()) {
            long candidate = datafileMap.descendingKeySet().stream().filter(s -> s <= sequenceNumber).findFirst().orElse(-1L);
            if( candidate >= 0) return candidate;
        }
        return delegatedDatafileManager.getSegmentNumberFor(eventTypeContext, sequenceNumber);
    }

    @Override
    public void rollbackToSegment(EventTypeContext eventTypeContext, long token) {
        ConcurrentNavigableMap<Long, Datafile> datafileMap = datafilesMap.get(eventTypeContext);
        Set<Long> deletedFiles = new HashSet<>();
        datafileMap.entrySet().stream()
                .filter(entry -> entry.getKey() > token)
                .forEach(entry -> {
                    entry.getValue().unmap();
                    File dataFile = filePathResolver.getDatafile(eventTypeContext, entry.getKey());
                    try {
                        logger.info("Deleting: {}", dataFile);
                        CleanUtils.deleteFile(dataFile, 5);
                        deletedFiles.add(entry.getKey());
                    } catch (Exception ex) {
                        throw new EventStoreException(ErrorCode.DATAFILE_WRITE_ERROR, "Failed to delete data file: " + dataFile, ex);
                    }
                });
        // Window entries are removed only after every deletion has run, so the stream never sees
        // its own removals.
        deletedFiles.forEach(datafileMap::remove);
        // The delegate is rolled back only when no mapped segment remains, that is, when the token
        // lies below every segment held here.
        if( datafileMap.isEmpty()) {
            delegatedDatafileManager.rollbackToSegment(eventTypeContext, token);
        }
    }

    @Override
    public Stream<String> getBackupFilenames(EventTypeContext eventTypeContext, long lastSegmentBackedUp, long firstSegmentUnsafe) {
        Stream<String> delegateStream = delegatedDatafileManager.getBackupFilenames(eventTypeContext, lastSegmentBackedUp, firstSegmentUnsafe);
        ConcurrentNavigableMap<Long, Datafile> datafiles = datafilesMap.get(eventTypeContext);
        Stream<String> myStream = datafiles.keySet().stream().filter(segment -> segment > lastSegmentBackedUp && segment < firstSegmentUnsafe)
                .map(segment -> Stream.of(filePathResolver.getDatafile(eventTypeContext,segment).getAbsolutePath(),
                        filePathResolver.getIndex(eventTypeContext,segment).getAbsolutePath(),
                        filePathResolver.getBloomfilter(eventTypeContext,segment).getAbsolutePath()))
                .flatMap(Function.identity());
        return Stream.concat(delegateStream,myStream).distinct();
    }
}

/*
 * Opens segment files as read-only memory-mapped buffers and manages the segment files in each
 * context's storage directory. Mapped buffers are cached per event type context and segment
 * through weak references. Repeated opens therefore reuse a mapping until the garbage collector
 * drops it. Segment numbers come from the file names in the directory. They drive lookup by
 * sequence number, backup file listing and rollback, which releases cached buffers and deletes
 * data files past a token.
 */
package io.obrelia.eventstore.event.file;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;

import io.obrelia.eventstore.FileStorageProperties;
import io.obrelia.eventstore.event.EventType;
import io.obrelia.eventstore.exception.ErrorCode;
import io.obrelia.eventstore.exception.EventStoreException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Qualifier("third")
@Component
public class FileChannelDatafileManager implements DatafileManager {

    private final Logger logger = LoggerFactory.getLogger(FileChannelDatafileManager.class);
    /**
     * Per context, maps segment number to mapped buffer; weak references let unused mappings be
     * collected, after which openDatafile maps the file again.
     */
    private final ConcurrentMap<EventTypeContext, ConcurrentSkipListMap<Long, WeakReference<ByteBuffer>>> bufferCaches = new ConcurrentHashMap<>();
    private final FileStorageProperties fileStorageProperties;
    private final FilePathResolver filePathResolver;
    private final Counter fileOpenedCounter;

    public FileChannelDatafileManager(FileStorageProperties fileStorageProperties,
                                      FilePathResolver filePathResolver,
                                      MetricRegistry registry) {
        this.fileStorageProperties = fileStorageProperties;
        this.filePathResolver = filePathResolver;
        // Counts actual file mappings, not cache hits.
        fileOpenedCounter = registry.counter(this.getClass().getName() + ".filesOpened");
    }

    @Override
    public Datafile openDatafile(EventTypeContext eventTypeContext, long segment) {
        ConcurrentSkipListMap<Long, WeakReference<ByteBuffer>> bufferCache = bufferCaches.computeIfAbsent(eventTypeContext,
                                                                                                k -> new ConcurrentSkipListMap<>());
        // A cleared weak reference yields null and falls through to a fresh mapping.
        WeakReference<ByteBuffer> bufferRef = bufferCache.get(segment);
        if (bufferRef != null) {
            ByteBuffer buffer = bufferRef.get();
            if (buffer != null) {
                return new BufferedDatafile(buffer, segment, fileStorageProperties.isCleanupHackEnabled());
            }
        }
        // The channel is closed when this block ends; the mapping made from it stays usable
        // afterwards.
        try (FileChannel fileChannel = new RandomAccessFile(filePathResolver.getDatafile(eventTypeContext, segment),
                                                            "r").getChannel()) {
            // Maps maxSegmentSize bytes from the start of the file.
            MappedByteBuffer buffer = fileChannel.map(FileChannel.MapMode.READ_ONLY,
                                                      0L,
                                                      fileStorageProperties.getMaxSegmentSize());
            bufferCache.put(segment, new WeakReference<>(buffer));
            fileOpenedCounter.inc();
            return new BufferedDatafile(buffer, segment, fileStorageProperties.isCleanupHackEnabled());
        } catch (IOException e) {
            // The IOException is rethrown unchecked, so callers see no EventStoreException from
            // this path.
            throw new RuntimeException(e);
        }
    }

    @Override
    public Datafile prepareDatafile(EventTypeContext eventTypeContext, long segment) {
        // Preparing gives the same read-only mapping as opening, and no file is created here.
        return openDatafile(eventTypeContext,segment);
    }

    @Override
    public void initialize(EventTypeContext eventTypeContext, int skip) {
        try {
            Files.createDirectories(fileStorageProperties.getStorage(eventTypeContext.getContext()));
        } catch (IOException e) {
            throw new EventStoreException(ErrorCode.DIRECTORY_CREATION_FAILED, "Failed to create directory", e);
        }
    }

    @Override
    public long getLatestSegmentNumber(EventTypeContext eventTypeContext) {
        // Returns 0 when the directory holds no matching files.
        return getSegmentNumbers(eventTypeContext).max(Long::compareTo).orElse(0L);
    }

    @Override
    public Stream<Long> getSegmentNumbers(EventTypeContext eventTypeContext) {
        // Event contexts use the events suffix; any other event type uses the snapshot suffix.
        String suffix = EventType.Event.equals(eventTypeContext.getEventType()) ? fileStorageProperties.getEventsSuffix() : fileStorageProperties.getSnapshotSuffix();
        // The listing is read to the end and closed here, so no directory handle stays open.
        try (Stream<Path> files = Files.list(fileStorageProperties.getStorage(eventTypeContext.getContext()))) {
            return files.filter(path -> path.toString().endsWith(suffix)).map(path -> {
                        String filename = path.getFileName().toString();
                        // The segment number is the file name up to its first dot, so a name of
                        // 00000000000000001000 plus the suffix gives 1000; a non-numeric prefix
                        // throws NumberFormatException.
                        return Long.valueOf(filename.substring(0, filename.indexOf(".")));
                    }).sorted().collect(Collectors.toList()).stream();
        } catch (IOException e) {
            throw new EventStoreException(ErrorCode.DATAFILE_READ_ERROR, "Listing Segment numbers failed", e);
        }

    }

    @Override
    public long getSegmentNumberFor(EventTypeContext eventTypeContext, long sequenceNumber) {
        // Picks the highest segment number not above sequenceNumber. Example: segments 0, 1000 and
        // 2500 with sequenceNumber 1200 give 1000, and -1 comes back when every segment number is
        // above it.
        return getSegmentNumbers(eventTypeContext).filter(firstSequence -> firstSequence <= sequenceNumber)
                                                  .sorted(Comparator.reverseOrder())
                                                  .findFirst()
                                                  .orElse(-1L);

    }

    @Override
    public Stream<String> getBackupFilenames(EventTypeContext eventTypeContext, long lastSegmentBackedUp, long firstSegmentUnsafe) {
        // Both bounds are exclusive, and each chosen segment yields its data, index and bloom
        // filter paths. Example: with segments 0, 1000 and 2500, lastSegmentBackedUp 0 and
        // firstSegmentUnsafe 2500 give only the three files of segment 1000.
        return getSegmentNumbers(eventTypeContext).filter(segment -> segment > lastSegmentBackedUp && segment < firstSegmentUnsafe)
                                                  .map(segment -> Stream
                                                          .of(filePathResolver.getDatafile(eventTypeContext,
                                                                                           segment)
                                                                              .getAbsolutePath(),
                                                              filePathResolver.getIndex(eventTypeContext, segment)
                                                                              .getAbsolutePath(),
                                                              filePathResolver.getBloomfilter(eventTypeContext, segment)
                                                                              .getAbsolutePath()))
                                                  .flatMap(Function.identity());
    }

    @Override
    public void rollbackToSegment(EventTypeContext eventTypeContext, long token) {
        // Releases cached mappings first and deletes the files afterwards, so no cached buffer for
        // a removed segment is still mapped.
        ConcurrentSkipListMap<Long, WeakReference<ByteBuffer>> datafileMap = bufferCaches.computeIfAbsent(
                eventTypeContext, k -> new ConcurrentSkipListMap<>());

        // Only segments numbered above token are touched; token itself and all earlier segments
        // stay.
        datafileMap.entrySet().stream().filter(entry -> entry.getKey() > token).forEach(entry -> {
            if (entry.getValue() != null) {
                ByteBuffer buffer = entry.getValue()
                                         .get();
                if (buffer != null) {
                    logger.info("Cleaning buffer for : {}", entry.getKey());
                    // Frees the mapping directly; the cache entry itself is removed in the
                    // deletion pass below.
                    CleanUtils.cleanDirectBuffer(buffer, fileStorageProperties.isCleanupHackEnabled());
                }
            }
        });

        getSegmentNumbers(eventTypeContext).filter(segment -> segment > token).forEach(segment -> {
            File dataFile = filePathResolver.getDatafile(eventTypeContext, segment);
            // The cache entry is dropped before deletion so that a later openDatafile cannot hand
            // out the released buffer.
            datafileMap.remove(segment);
            try {
                logger.info("Deleting: {}", dataFile);
                // Only the data file is deleted here; this method leaves the index and bloom
                // filter files alone.
                CleanUtils.deleteFile(dataFile, 5);
            } catch (Exception ex) {
                // The first failed deletion aborts the loop, leaving later segments in place.
                throw new EventStoreException(ErrorCode.DATAFILE_WRITE_ERROR, "Failed to delete data file: " + dataFile, ex);
            }
        });
    }
}

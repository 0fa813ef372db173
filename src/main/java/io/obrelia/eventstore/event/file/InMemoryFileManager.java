/*
 * Keeps one writable, memory-mapped datafile per event-type context and passes every other request
 * to the delegate manager qualified "second". prepareDatafile closes the segment currently held
 * for the context, tells the delegate about it, then maps the new segment and records it in
 * datafileMap. Lookups check this map first and fall back to the delegate. Rollback deletes the
 * held file when its segment lies past the token, then passes the rollback on.
 */
package io.obrelia.eventstore.event.file;

import io.obrelia.eventstore.FileStorageProperties;
import io.obrelia.eventstore.exception.ErrorCode;
import io.obrelia.eventstore.exception.EventStoreException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

@Primary
@Component
public class InMemoryFileManager implements DatafileManager {

    private final Logger logger = LoggerFactory.getLogger(InMemoryFileManager.class);
    private final FileStorageProperties storageProperties;
    private final FilePathResolver filePathResolver;
    private final DatafileManager delegatedDatafileManager;
    /**
     * One entry per context: the segment currently open for writing. Older segments are only known
     * to the delegate.
     */
    private final ConcurrentMap<EventTypeContext, Datafile> datafileMap = new ConcurrentHashMap<>();

    public InMemoryFileManager(FileStorageProperties storageProperties, FilePathResolver filePathResolver,
                                @Qualifier("second") DatafileManager delegatedDatafileManager) {
        this.storageProperties = storageProperties;
        this.filePathResolver = filePathResolver;
        this.delegatedDatafileManager = delegatedDatafileManager;
    }

    @Override
    public Datafile openDatafile(EventTypeContext eventTypeContext, long segment) {
        Datafile datafile = datafileMap.get(eventTypeContext);
        // Only an exact segment match is served from memory; any other segment comes from the
        // delegate, or null when there is no delegate.
        if( datafile != null && datafile.getSegment() == segment) return datafile;
        return delegatedDatafileManager == null ? null : delegatedDatafileManager.openDatafile(eventTypeContext, segment);
    }

    @Override
    public Datafile prepareDatafile(EventTypeContext eventTypeContext, long segment) {
        // Returning null removes the current entry. The delegate's prepareDatafile is called with
        // the old segment number before the new segment is mapped. The old datafile's channel is
        // closed; its mapping stays valid for writes and forces still pending on it.
        datafileMap.computeIfPresent(eventTypeContext, (k,v) -> {
            if( delegatedDatafileManager != null)
                delegatedDatafileManager.prepareDatafile(eventTypeContext, v.getSegment());
            try {
                v.close();
            } catch (IOException e) {
                throw new EventStoreException(ErrorCode.DATAFILE_WRITE_ERROR, "Close failed for datafile segment: " + v.getSegment(), e);
            }
            return null; });


        try {
            // Opening in "rw" mode creates the segment file if it does not exist yet.
            FileChannel fileChannel = new RandomAccessFile(filePathResolver.getDatafile(eventTypeContext, segment),"rw").getChannel();
            MappedByteBuffer buffer;
            try {
                // Mapping maxSegmentSize bytes from offset 0 in READ_WRITE mode extends the file
                // to that size when it is smaller.
                buffer = fileChannel.map(FileChannel.MapMode.READ_WRITE, 0, storageProperties.getMaxSegmentSize());
            } catch (IOException e) {
                // Closing the channel before rethrowing keeps a failed mapping from leaving the
                // file open; the exception is then wrapped at the outer catch.
                fileChannel.close();
                throw e;
            }
            Datafile datafile = new WritableBufferedDatafile(fileChannel, buffer, segment, storageProperties.isCleanupHackEnabled());
            // Any previous entry for this context was already removed by computeIfPresent above,
            // so this put simply installs the new writable segment.
            datafileMap.put(eventTypeContext, datafile);
            return datafile;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

    }

    @Override
    public void initialize(EventTypeContext eventTypeContext, int skip) {
        try {
            // createDirectories succeeds without error when the directory already exists.
            Files.createDirectories(storageProperties.getStorage(eventTypeContext.getContext()));
        } catch (IOException e) {
            throw new EventStoreException(ErrorCode.DIRECTORY_CREATION_FAILED, "Failed to create directory", e);
        }
        // The delegate is always initialized with a skip of 1, whatever value was passed in here.
        delegatedDatafileManager.initialize(eventTypeContext, 1);
    }

    @Override
    public Stream<Long> getSegmentNumbers(EventTypeContext eventTypeContext) {
        return delegatedDatafileManager.getSegmentNumbers(eventTypeContext);
    }

    @Override
    public long getSegmentNumberFor(EventTypeContext eventTypeContext, long token) {
        Datafile datafile = datafileMap.get(eventTypeContext);
        // The held segment is the answer when it starts at or before the token. For example, with
        // held segment 1000, token 1500 gives 1000, while token 900 goes to the delegate.
        if( datafile != null && datafile.getSegment() <= token) return datafile.getSegment();

        return delegatedDatafileManager.getSegmentNumberFor(eventTypeContext, token);
    }

    @Override
    public long getLatestSegmentNumber(EventTypeContext eventTypeContext) {
        Datafile datafile = datafileMap.get(eventTypeContext);
        if( datafile != null) return datafile.getSegment();

        // With no held segment, the highest number known to the delegate is returned, or 0 when it
        // knows none.
        return delegatedDatafileManager.getSegmentNumbers(eventTypeContext).max(Comparator.naturalOrder()).orElse(0L);
    }

    @Override
    public void rollbackToSegment(EventTypeContext eventTypeContext, long token) {
        Datafile datafile = datafileMap.get(eventTypeContext);
        // A held segment is deleted only when it starts after the token; a segment at or below the
        // token is kept.
        if( datafile != null && datafile.getSegment() > token) {
            // The buffer is unmapped before the file is deleted.
            datafile.unmap();

            File dataFile = filePathResolver.getDatafile(eventTypeContext, datafile.getSegment());
            logger.info("Deleting: {}", dataFile);
            try {
                Files.delete(Paths.get(dataFile.getAbsolutePath()));
            } catch (Exception ex) {
                throw new EventStoreException(ErrorCode.DATAFILE_WRITE_ERROR, "Failed to delete data file: " + dataFile, ex);
            }
            // Only a deleted segment's entry is removed; afterwards, every lookup for this context
            // goes to the delegate. A kept segment stays the writable one held here.
            datafileMap.remove(eventTypeContext);
        }

        // The delegate always rolls back as well, whether or not a held segment was deleted.
        delegatedDatafileManager.rollbackToSegment(eventTypeContext, token);
    }

    @Override
    public Stream<String> getBackupFilenames(EventTypeContext context, long lastSegmentBackedUp, long firstSegmentUnsafe) {
        Datafile datafile = datafileMap.get(context);
        // Example: with a held segment of 500 and firstSegmentUnsafe 800, the writable segment
        // lies below the safepoint, so the backup is refused.
        if (datafile != null && datafile.getSegment() < firstSegmentUnsafe) {
            throw new EventStoreException(
                    ErrorCode.NODE_NOT_READY_FOR_BACKUP,
                    "There is a datafile which is before the cluster safepoint, but that is still writeable on this node. This node is not sufficiently up-to-date with replication to allow a safe back-up.");
        }
        return delegatedDatafileManager.getBackupFilenames(context, lastSegmentBackedUp, firstSegmentUnsafe);
    }
}

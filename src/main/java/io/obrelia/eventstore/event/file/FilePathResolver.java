/*
 * Maps an event-type context and a segment number to a file in that context's storage directory.
 * Each name is the segment number zero-padded to 20 digits, followed by a suffix from
 * FileStorageProperties. Event and Snapshot types take separate suffixes for data, index and bloom
 * filter files. Each method returns null when the event type matches neither case.
 */
package io.obrelia.eventstore.event.file;

import io.obrelia.eventstore.FileStorageProperties;

import java.io.File;

import org.springframework.stereotype.Component;

@Component
public class FilePathResolver {

    /**
     * Supplies the storage directory for each context and every file-name suffix used below.
     */
    private final FileStorageProperties fileStorageProperties;

    public FilePathResolver(FileStorageProperties fileStorageProperties) {
        this.fileStorageProperties = fileStorageProperties;
    }

    /**
     * With an events suffix S, segment 42 resolves to 00000000000000000042 followed by S. The
     * fixed width makes lexical file order match numeric segment order for non-negative segments.
     */
    public File getDatafile(EventTypeContext eventTypeContext, long segment) {
        switch (eventTypeContext.getEventType()) {
            case Event:
                return fileStorageProperties.getStorage(eventTypeContext.getContext()).resolve(String.format("%020d%s", segment, fileStorageProperties.getEventsSuffix())).toFile();
            case Snapshot:
                return fileStorageProperties.getStorage(eventTypeContext.getContext()).resolve(String.format("%020d%s", segment, fileStorageProperties.getSnapshotSuffix())).toFile();
        }
        return null;
    }

    /**
     * Same naming as the datafile, but with the index suffix, so a segment's data and index files
     * share the same 20-digit prefix.
     */
    public File getIndex(EventTypeContext eventTypeContext, long segment) {
        switch (eventTypeContext.getEventType()) {
            case Event:
                return fileStorageProperties.getStorage(eventTypeContext.getContext()).resolve(String.format("%020d%s", segment, fileStorageProperties.getIndexSuffix())).toFile();
            case Snapshot:
                return fileStorageProperties.getStorage(eventTypeContext.getContext()).resolve(String.format("%020d%s", segment, fileStorageProperties.getSnapshotIndexSuffix())).toFile();
        }
        return null;
    }

    /**
     * The bloom filter file sits next to the index of the same segment and is written when that
     * index is flushed.
     */
    public File getBloomfilter(EventTypeContext eventTypeContext, long segment) {
        switch (eventTypeContext.getEventType()) {
            case Event:
                return fileStorageProperties.getStorage(eventTypeContext.getContext()).resolve(String.format("%020d%s", segment, fileStorageProperties.getBloomIndexSuffix())).toFile();
            case Snapshot:
                return fileStorageProperties.getStorage(eventTypeContext.getContext()).resolve(String.format("%020d%s", segment, fileStorageProperties.getSnapshotBloomIndexSuffix())).toFile();
        }
        return null;
    }

    /**
     * Appends ".temp" to the index name; the index is written under this name and then renamed to
     * the getIndex name.
     */
    public File getIndexTemp(EventTypeContext eventTypeContext, long segment) {
        switch (eventTypeContext.getEventType()) {
            case Event:
                return fileStorageProperties.getStorage(eventTypeContext.getContext()).resolve(String.format("%020d%s.temp", segment, fileStorageProperties.getIndexSuffix())).toFile();
            case Snapshot:
                return fileStorageProperties.getStorage(eventTypeContext.getContext()).resolve(String.format("%020d%s.temp", segment, fileStorageProperties.getSnapshotIndexSuffix())).toFile();
        }
        return null;
    }
}

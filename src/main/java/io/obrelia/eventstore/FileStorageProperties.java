/*
 * Holds the storage settings read from Spring properties, each with a default used when the
 * property is unset. Values are injected into fields after construction, so the getters only
 * return configured values once Spring has set up the bean. getStorage derives a per-context
 * directory under the folder; every other getter returns its injected value unchanged.
 */
package io.obrelia.eventstore;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Storage settings, from obrelia.eventstore.storage.*. Segment numbers are read from file names by
 * suffix, so no suffix may end with another. maxSegmentSize is the number of bytes mapped per
 * segment file.
 */
@Component
public class FileStorageProperties {
    /**
     * A relative default resolves against the process working directory.
     */
    @Value("${obrelia.eventstore.storage.folder:./data}")
    private String folder;

    @Value("${obrelia.eventstore.storage.eventsSuffix:.events}")
    private String eventsSuffix;

    @Value("${obrelia.eventstore.storage.snapshotSuffix:.snapshots}")
    private String snapshotSuffix;

    @Value("${obrelia.eventstore.storage.indexSuffix:.index}")
    private String indexSuffix;

    @Value("${obrelia.eventstore.storage.snapshotIndexSuffix:.sindex}")
    private String snapshotIndexSuffix;

    @Value("${obrelia.eventstore.storage.bloomIndexSuffix:.bloom}")
    private String bloomIndexSuffix;

    @Value("${obrelia.eventstore.storage.snapshotBloomIndexSuffix:.sbloom}")
    private String snapshotBloomIndexSuffix;

    /**
     * The default 268435456 is 256 × 1024 × 1024, that is 256 MiB per segment.
     */
    @Value("${obrelia.eventstore.storage.maxSegmentSize:268435456}")
    private long maxSegmentSize;

    /**
     * The default 8388608 is 8 × 1024 × 1024.
     */
    @Value("${obrelia.eventstore.storage.maxRequestSize:8388608}")
    private int maxRequestSize;

    @Value("${obrelia.eventstore.storage.maxSegmentsForId:10}")
    private int maxSegmentsForId;

    @Value("${obrelia.eventstore.storage.datafileWindowSize:10}")
    private int datafileWindowSize;

    @Value("${obrelia.eventstore.storage.indexWindowSize:10}")
    private int indexWindowSize;

    @Value("${obrelia.eventstore.storage.maxBloomfiltersInMemory:100}")
    private int maxBloomfiltersInMemory;

    /**
     * Both index sizes default to 1048576, which is 1024 × 1024.
     */
    @Value("${obrelia.eventstore.storage.indexInitialSize:1048576}")
    private long indexInitialSize;

    @Value("${obrelia.eventstore.storage.indexNextSize:1048576}")
    private long indexNextSize;

    /**
     * A fraction: the default 0.03 is three in a hundred.
     */
    @Value("${obrelia.eventstore.storage.bloomIndexFpp:0.03}")
    private float bloomIndexFpp;

    @Value("${obrelia.eventstore.storage.cleanupHackEnabled:false}")
    private boolean cleanupHackEnabled;

    @Value("${obrelia.eventstore.storage.indexCleanupHackEnabled:false}")
    private boolean indexCleanupHackEnabled;

    /**
     * Resolves the context name under the folder: folder ./data and context default give
     * ./data/default. Nothing is created on disk here.
     */
    public Path getStorage(String context) {
        return Paths.get(folder).resolve(context);
    }

    public String getFolder() {
        return folder;
    }

    public String getEventsSuffix() {
        return eventsSuffix;
    }

    public String getSnapshotSuffix() {
        return snapshotSuffix;
    }

    public String getIndexSuffix() {
        return indexSuffix;
    }

    public String getSnapshotIndexSuffix() {
        return snapshotIndexSuffix;
    }

    public String getBloomIndexSuffix() {
        return bloomIndexSuffix;
    }

    public String getSnapshotBloomIndexSuffix() {
        return snapshotBloomIndexSuffix;
    }

    public long getMaxSegmentSize() {
        return maxSegmentSize;
    }

    public int getMaxRequestSize() {
        return maxRequestSize;
    }

    public int getMaxSegmentsForId() {
        return maxSegmentsForId;
    }

    public int getDatafileWindowSize() {
        return datafileWindowSize;
    }

    public int getIndexWindowSize() {
        return indexWindowSize;
    }

    public int getMaxBloomfiltersInMemory() {
        return maxBloomfiltersInMemory;
    }

    public long getIndexInitialSize() {
        return indexInitialSize;
    }

    public long getIndexNextSize() {
        return indexNextSize;
    }

    public float getBloomIndexFpp() {
        return bloomIndexFpp;
    }

    public boolean isCleanupHackEnabled() {
        return cleanupHackEnabled;
    }

    public boolean isIndexCleanupHackEnabled() {
        return indexCleanupHackEnabled;
    }
}

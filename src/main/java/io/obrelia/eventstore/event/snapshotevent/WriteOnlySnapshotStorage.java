/*
 * Write side for snapshots: it hands every collaborator to AbstractWriteOnlyStorage, which does
 * the writing. This class fixes the type, supplies a logger and turns off the sequence-number
 * check.
 */
package io.obrelia.eventstore.event.snapshotevent;

import com.codahale.metrics.MetricRegistry;

import io.obrelia.eventstore.FileStorageProperties;
import io.obrelia.eventstore.LifecycleController;
import io.obrelia.eventstore.event.AbstractWriteOnlyStorage;
import io.obrelia.eventstore.event.EventMessage;
import io.obrelia.eventstore.event.EventType;
import io.obrelia.eventstore.event.file.DatafileManager;
import io.obrelia.eventstore.event.file.IndexManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class WriteOnlySnapshotStorage extends AbstractWriteOnlyStorage {

    private final Logger log = LoggerFactory.getLogger(WriteOnlySnapshotStorage.class);

    public WriteOnlySnapshotStorage(FileStorageProperties storageProperties,
                                    DatafileManager datafileManager,
                                    IndexManager index,
                                    MetricRegistry metricRegistry,
                                    LifecycleController lifecycleController) {
        // Taking LifecycleController as a dependency makes Spring create it before this storage
        // and destroy it after.
        super(storageProperties, datafileManager, index, metricRegistry, lifecycleController);
    }

    /**
     * A snapshot carries the sequence number of the last event it sums up, so snapshots of one
     * aggregate need not follow on from each other: there is nothing to check.
     */
    @Override
    protected void validateSequenceNumbers(EventMessage[] eventMessages, int maxSegmentsForId) {
    }

    /**
     * Its own logger, so messages raised through getLog carry this class's name.
     */
    @Override
    protected Logger getLog() {
        return log;
    }

    @Override
    public EventType getType() {
        return EventType.Snapshot;
    }
}

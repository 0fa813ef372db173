package io.obrelia.eventstore.event.snapshotevent;

import io.obrelia.eventstore.event.AbstractSegmentStorage;
import io.obrelia.eventstore.event.EventType;
import io.obrelia.eventstore.event.file.DatafileManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Segment storage for snapshots. The base class does the work; this class supplies the event type
 * and its own logger.
 */
@Component
public class SegmentSnapshotStorage extends AbstractSegmentStorage {

    private final Logger log = LoggerFactory.getLogger(SegmentSnapshotStorage.class);

    public SegmentSnapshotStorage(DatafileManager datafileManager) {
        super(datafileManager);
    }

    @Override
    protected EventType getType() {
        return EventType.Snapshot;
    }

    @Override
    protected Logger getLog() {
        return log;
    }
}

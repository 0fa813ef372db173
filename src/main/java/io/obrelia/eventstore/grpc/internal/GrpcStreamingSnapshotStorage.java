/*
 * Spring component that passes a SegmentSnapshotStorage to the shared
 * AbstractGrpcStreamingTransactionStorage logic. It supplies only a logger bound to this class, so
 * messages logged through getLog name the snapshot variant.
 */
package io.obrelia.eventstore.grpc.internal;

import io.obrelia.eventstore.event.snapshotevent.SegmentSnapshotStorage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class GrpcStreamingSnapshotStorage extends AbstractGrpcStreamingTransactionStorage {

    private final Logger log = LoggerFactory.getLogger(GrpcStreamingSnapshotStorage.class);

    public GrpcStreamingSnapshotStorage(
            SegmentSnapshotStorage segmentSnapshotStorage) {
        super(segmentSnapshotStorage);
    }

    @Override
    protected Logger getLog() {
        return log;
    }
}

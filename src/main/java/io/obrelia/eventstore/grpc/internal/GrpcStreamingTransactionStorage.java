/*
 * Spring component that passes a SegmentEventStorage to the shared
 * AbstractGrpcStreamingTransactionStorage logic. It supplies only a logger bound to this class, so
 * messages logged through getLog name the event variant.
 */
package io.obrelia.eventstore.grpc.internal;

import io.obrelia.eventstore.event.domainevent.SegmentEventStorage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class GrpcStreamingTransactionStorage extends AbstractGrpcStreamingTransactionStorage {

    private final Logger log = LoggerFactory.getLogger(GrpcStreamingTransactionStorage.class);

    public GrpcStreamingTransactionStorage(SegmentEventStorage segmentEventStorage) {
        super(segmentEventStorage);
    }

    @Override
    protected Logger getLog() {
        return log;
    }

}

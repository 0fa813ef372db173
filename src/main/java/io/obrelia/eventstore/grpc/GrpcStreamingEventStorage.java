/*
 * Spring component that passes the SegmentEventStorage to AbstractGrpcStreamingStorage and
 * supplies that base class, through getLog, with a logger named after this class.
 */
package io.obrelia.eventstore.grpc;

import io.obrelia.eventstore.event.domainevent.SegmentEventStorage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class GrpcStreamingEventStorage extends AbstractGrpcStreamingStorage  {
    private final Logger log = LoggerFactory.getLogger(GrpcStreamingEventStorage.class);

    public GrpcStreamingEventStorage(SegmentEventStorage segmentEventStorage) {
        super(segmentEventStorage);

    }


    @Override
    protected Logger getLog() {
        return log;
    }

}

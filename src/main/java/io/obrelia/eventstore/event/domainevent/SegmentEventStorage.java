/*
 * Segment storage for domain events, with the storage behaviour inherited from the base class;
 * this subclass supplies only the datafile manager, the EventType.Event type and its own logger.
 */
package io.obrelia.eventstore.event.domainevent;

import io.obrelia.eventstore.event.AbstractSegmentStorage;
import io.obrelia.eventstore.event.EventType;
import io.obrelia.eventstore.event.file.DatafileManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SegmentEventStorage extends AbstractSegmentStorage {

    /**
     * Kept per instance and handed to the base class through getLog, so its messages are logged
     * under this class's name.
     */
    private final Logger log = LoggerFactory.getLogger(SegmentEventStorage.class);

    public SegmentEventStorage(DatafileManager datafileManager) {
        super(datafileManager);
    }

    @Override
    protected EventType getType() {
        return EventType.Event;
    }

    @Override
    protected Logger getLog() {
        return log;
    }

}

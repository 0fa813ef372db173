/*
 * Binds the shared aggregate-id reader to domain events: the datafile manager and index go
 * straight to the base class, and getType reports EventType.Event as the type this reader serves.
 */
package io.obrelia.eventstore.event.domainevent;

import io.obrelia.eventstore.event.AbstractReaderByAggregateId;
import io.obrelia.eventstore.event.EventType;
import io.obrelia.eventstore.event.file.DatafileManager;
import io.obrelia.eventstore.event.file.IndexManager;

import org.springframework.stereotype.Component;

@Component
public class EventReaderByAggregateId extends AbstractReaderByAggregateId {

    public EventReaderByAggregateId( DatafileManager datafileManager, IndexManager index) {
        super(datafileManager, index);
    }

    @Override
    public EventType getType() {
        return EventType.Event;
    }
}

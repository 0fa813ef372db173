/*
 * Snapshot reader built on the shared aggregate-id reader. The base class supplies position lookup
 * and reading, and this class fixes the type and adds a lookup of the newest snapshot.
 */
package io.obrelia.eventstore.event.snapshotevent;

import io.obrelia.eventstore.event.AbstractReaderByAggregateId;
import io.obrelia.eventstore.event.EventMessageWithToken;
import io.obrelia.eventstore.event.EventType;
import io.obrelia.eventstore.event.file.DatafileManager;
import io.obrelia.eventstore.event.file.IndexManager;

import java.util.Collections;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.springframework.stereotype.Component;

/**
 * Reads snapshots by aggregate identifier.
 */
@Component
public class SnapshotReaderByAggregateId extends AbstractReaderByAggregateId {

    public SnapshotReaderByAggregateId(DatafileManager datafileManager, IndexManager index) {
        super(datafileManager, index);
    }

    @Override
    public EventType getType() {
        return EventType.Snapshot;
    }

    /**
     * The newest snapshot of the aggregate, read at the last position the index holds for it.
     */
    public Optional<EventMessageWithToken> findLastByAggregateId(String context, String aggregateId) {
        // The read reports through a callback, so the result is collected in a holder the lambda
        // can set.
        AtomicReference<EventMessageWithToken> snapshot = new AtomicReference<>();
        // With no indexed position the holder stays empty. With one, a single read at that segment
        // and offset fills it.
        getLastPositionInfo(context, aggregateId).ifPresent(
                position -> retrieveEventsAtPositions(context, position.getSegment(),
                                                      Collections.singletonList(position.getPositionWithinSegment()),
                                                      snapshot::set));
        // ofNullable also yields an empty result when the read delivered no message.
        return Optional.ofNullable(snapshot.get());
    }
}

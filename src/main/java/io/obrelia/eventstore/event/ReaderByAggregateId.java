package io.obrelia.eventstore.event;

import io.obrelia.eventstore.event.domainevent.EventReaderByAggregateId;
import io.obrelia.eventstore.event.snapshotevent.SnapshotReaderByAggregateId;

import java.util.Optional;
import java.util.function.Consumer;

import org.springframework.stereotype.Controller;

@Controller
public class ReaderByAggregateId {
    private final EventReaderByAggregateId eventReaderByAggregateId;
    private final SnapshotReaderByAggregateId snapshotReaderByAggregateId;

    public ReaderByAggregateId(EventReaderByAggregateId eventReaderByAggregateId, SnapshotReaderByAggregateId snapshotReaderByAggregateId) {
        this.eventReaderByAggregateId = eventReaderByAggregateId;
        this.snapshotReaderByAggregateId = snapshotReaderByAggregateId;
    }

    public void streamAggregateEvents(String context, String aggregateId, long initialSequence, boolean allowSnapshots,
                                      Consumer<EventMessageWithToken> onEvent) {
        long effectiveInitialSequence = initialSequence;
        // Emits the latest snapshot first, then streams events after it. For a snapshot at
        // aggregate sequence 9, initialSequence 4 streams the snapshot and events from 10, and
        // initialSequence 15 streams events from 15 without the snapshot.
        if(allowSnapshots) {
            Optional<EventMessageWithToken> snapshotHolder = snapshotReaderByAggregateId.findLastByAggregateId(
                    context, aggregateId)
                    .filter(snapshot -> snapshot.getEventMessage().aggregateSequenceNumber() + 1L >= initialSequence);
            // The snapshot is only emitted when the events after it follow on without a gap.
            snapshotHolder.ifPresent(onEvent::accept);
            // With no snapshot, max(0, initialSequence) is used, so a negative start becomes 0.
            effectiveInitialSequence = Math.max(snapshotHolder.map(snapshot -> snapshot.getEventMessage().aggregateSequenceNumber() + 1L ).orElse(0L), initialSequence);
        }

        eventReaderByAggregateId.streamByAggregateId( context, aggregateId, effectiveInitialSequence, onEvent);
    }

    public Optional<SegmentPositionInfo> getLastPositionInfo(String context, String aggregateId) {
        return eventReaderByAggregateId.getLastPositionInfo(context, aggregateId);
    }

    public void streamSnapshotsByAggregateId(String context, String aggregateId, Consumer<EventMessageWithToken> onEvent) {
        snapshotReaderByAggregateId.streamByAggregateId(context, aggregateId, onEvent);
    }
}

/*
 * Reads one aggregate's events from segment datafiles, for the event type that a subclass supplies
 * through getType. The index maps an aggregate, within a type-and-context pair, to positions
 * grouped by segment. The datafile of each segment is then opened, and the events at those
 * positions are handed to the consumer. Callers either give a first sequence number or let it
 * default to zero.
 */
package io.obrelia.eventstore.event;

import io.obrelia.eventstore.event.file.DatafileManager;
import io.obrelia.eventstore.event.file.EventTypeContext;
import io.obrelia.eventstore.event.file.IndexManager;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

public abstract class AbstractReaderByAggregateId {

    protected final IndexManager index;
    protected final DatafileManager datafileManager;

    public AbstractReaderByAggregateId(DatafileManager datafileManager, IndexManager index) {
        this.index = index;
        this.datafileManager = datafileManager;
    }

    /**
     * Picks the EventTypeContext that every lookup here builds, so the same context name reaches a
     * different index and different datafiles for each type.
     */
    public abstract EventType getType();

    public void streamByAggregateId(String context, String aggregateId, long firstSequenceNumber,
                                    Consumer<EventMessageWithToken> onEvent) {
        // Keys are segment numbers and values are positions inside that segment's datafile, asked
        // for from firstSequenceNumber onward.
        Map<Long, List<Integer>> positionInfos = index.getPositionInfos(new EventTypeContext(getType(), context),
                                                                        aggregateId, firstSequenceNumber);
        // Segments are visited in the map's key iteration order. Within a segment, events come in
        // the order of its position list.
        positionInfos.keySet().forEach(
                segment -> retrieveEventsForAnAggregate(context, segment, positionInfos.get(segment), onEvent));
    }

    public void streamByAggregateId(String context, String aggregateId, Consumer<EventMessageWithToken> onEvent) {
        // Zero as the start sequence asks for the aggregate's history from its beginning.
        streamByAggregateId(context, aggregateId, 0L, onEvent);
    }

    private void retrieveEventsForAnAggregate(String context, long segment, List<Integer> positions,
                                              Consumer<EventMessageWithToken> onEvent) {
        datafileManager.openDatafile(new EventTypeContext(getType(), context), segment).retrieveEvents(positions,
                                                                                                       onEvent);
    }

    public Optional<SegmentPositionInfo> getLastPositionInfo(String context, String aggregateId) {
        // Consults only the index, so no datafile is opened. The -1 is passed through to the index
        // as given.
        return index.getLastPositionInfo(new EventTypeContext(getType(), context), aggregateId, -1);
    }

    /**
     * Lets subclasses fetch chosen positions from a known segment directly, without an index
     * lookup.
     */
    protected void retrieveEventsAtPositions(String context, long segment, List<Integer> positions,
                                             Consumer<EventMessageWithToken> onEvent) {
        datafileManager.openDatafile(new EventTypeContext(getType(), context), segment).retrieveEvents(positions,
                                                                                                       onEvent);
    }
}

/*
 * Write-only storage for domain events that checks a batch's per-aggregate sequence numbers
 * against each other and against the index. validateSequenceNumbers walks the batch in order. It
 * seeds each aggregate's expected number from the index on first sight and then advances it in
 * memory. Every mismatch is gathered and reported in one exception. The rest of the write path is
 * inherited from the base class.
 */
package io.obrelia.eventstore.event.domainevent;

import com.codahale.metrics.MetricRegistry;

import io.obrelia.eventstore.FileStorageProperties;
import io.obrelia.eventstore.LifecycleController;
import io.obrelia.eventstore.event.AbstractWriteOnlyStorage;
import io.obrelia.eventstore.event.ContextManager;
import io.obrelia.eventstore.event.EventMessage;
import io.obrelia.eventstore.event.EventType;
import io.obrelia.eventstore.event.SegmentPositionInfo;
import io.obrelia.eventstore.event.file.DatafileManager;
import io.obrelia.eventstore.event.file.EventTypeContext;
import io.obrelia.eventstore.event.file.IndexManager;
import io.obrelia.eventstore.exception.ErrorCode;
import io.obrelia.eventstore.exception.EventStoreException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class WriteOnlyEventStorage extends AbstractWriteOnlyStorage {

    private final Logger log = LoggerFactory.getLogger(WriteOnlyEventStorage.class);

    public WriteOnlyEventStorage(FileStorageProperties storageProperties,
                                 DatafileManager datafileManager,
                                 IndexManager index,
                                 MetricRegistry metricRegistry,
                                 LifecycleController lifecycleController) {
        super(storageProperties, datafileManager, index, metricRegistry, lifecycleController);
    }

    @Override
    protected void validateSequenceNumbers(EventMessage[] eventMessages, int maxSegments) {
        // Last accepted sequence number per aggregate id within this batch; an entry is only
        // created on the aggregate's first event.
        Map<String, Long> workingAggregateNumbers = new HashMap<>();
        StringBuilder errorMessage = new StringBuilder();
        AtomicBoolean errors = new AtomicBoolean(false);

        // Only domain events carry aggregate sequence numbers to check, and other messages are
        // passed over. Order matters, since each event is compared with the previous one for the
        // same aggregate.
        Arrays.stream(eventMessages).filter(EventMessage::isDomainEvent).forEach(eventMessage -> {
            // Runs only for an aggregate already seen in this batch. Example: after 5 was
            // accepted, 6 stores 6, while a following 8 records an error expecting 7. On a
            // mismatch the value stays unchanged, so later events are checked against the same
            // expectation.
            workingAggregateNumbers.computeIfPresent(eventMessage.aggregateIdentifier(), (key,value) -> {
                if (eventMessage.aggregateSequenceNumber() != value + 1) {
                    errors.set(true);
                    errorMessage.append("\nInvalid sequence number: ").append(eventMessage.aggregateSequenceNumber()).append(" for " +
                            "aggregateId: ").append(eventMessage.aggregateIdentifier()).append(" expecting: ").append(value + 1);
                    return value;
                }
                return value + 1;
            });
            // Runs only on an aggregate's first event in the batch, because computeIfPresent just
            // above leaves new ids alone; this is the one place the index is consulted.
            workingAggregateNumbers.computeIfAbsent(eventMessage.aggregateIdentifier(), key -> {
                // Last stored position of this aggregate in the default context; the third
                // argument is maxSegments when the event claims sequence 0 and -1 otherwise.
                // Without an index entry, a fresh SegmentPositionInfo built from fixed values is
                // used.
                SegmentPositionInfo segmentPositionInfo = index.getLastPositionInfo(new EventTypeContext(getType(), ContextManager.DEFAULT),
                                                                                    key,
                                                                                    eventMessage.aggregateSequenceNumber() == 0 ? maxSegments : -1
                )
                                                               .orElse(new SegmentPositionInfo(
                                                                       0L,
                                                                       0,
                                                                       -1L));
                // Example: the index holds 4 as the last sequence number, so the aggregate's first
                // event in the batch must be 5; on a mismatch the stored number is kept as the
                // baseline for the rest of the batch.
                if (eventMessage.aggregateSequenceNumber() != segmentPositionInfo.getAggregateSequenceNumber() + 1) {
                    errors.set(true);
                    errorMessage.append("\nInvalid sequence number: ")
                                .append(eventMessage.aggregateSequenceNumber())
                                .append(" for aggregateId: ")
                                .append(eventMessage.aggregateIdentifier())
                                .append(" expecting: ")
                                .append(segmentPositionInfo.getAggregateSequenceNumber() + 1);
                    return segmentPositionInfo.getAggregateSequenceNumber();
                } else {
                    return segmentPositionInfo.getAggregateSequenceNumber() + 1;
                }
            });

        });

        // Errors are raised only after the whole batch is checked, so one exception lists every
        // bad event; trim drops the leading newline of the first entry.
        if (errors.get()) {
            log.debug(errorMessage.toString());
            throw new EventStoreException(ErrorCode.INVALID_SEQUENCE, errorMessage.toString().trim());
        }
    }

    @Override
    protected Logger getLog() {
        return log;
    }

    @Override
    public EventType getType() {
        return EventType.Event;
    }
}

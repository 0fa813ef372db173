/*
 * Pairs an event's position inside a segment with its aggregate sequence number. Ordering,
 * equality and hashing use only the sequence number, so two entries with the same sequence number
 * and different positions are equal, and a sorted set keeps just one of them.
 */
package io.obrelia.eventstore.event.file;

import java.io.Serializable;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class PositionInfo implements Serializable, Comparable<PositionInfo> {
    /**
     * Package-private, so the serializer reads the fields directly.
     */
    final int positionWithinSegment;
    final long aggregateSequenceNumber;

    public PositionInfo(int messagePositionWithinSegment, long aggregateSequenceNumber) {
        this.positionWithinSegment = messagePositionWithinSegment;
        this.aggregateSequenceNumber = aggregateSequenceNumber;
    }

    public int getPositionWithinSegment() {
        return positionWithinSegment;
    }

    public long getAggregateSequenceNumber() {
        return aggregateSequenceNumber;
    }

    @Override
    public int compareTo(@NotNull PositionInfo o) {
        return Long.compare(aggregateSequenceNumber, o.aggregateSequenceNumber);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PositionInfo that = (PositionInfo) o;
        return aggregateSequenceNumber == that.aggregateSequenceNumber;
    }

    @Override
    public int hashCode() {
        return Objects.hash(aggregateSequenceNumber);
    }
}

/*
 * Immutable value pairing a segment number with a position inside that segment and an aggregate
 * sequence number, exposed only through getters.
 */
package io.obrelia.eventstore.event;

public class SegmentPositionInfo {
    private final long segment;
    private final int positionWithinSegment;
    private final long aggregateSequenceNumber;

    public SegmentPositionInfo(long segment, int positionWithinSegment, long aggregateSequenceNumber) {
        this.segment = segment;
        this.positionWithinSegment = positionWithinSegment;
        this.aggregateSequenceNumber = aggregateSequenceNumber;
    }

    public long getSegment() {
        return segment;
    }

    public int getPositionWithinSegment() {
        return positionWithinSegment;
    }

    public long getAggregateSequenceNumber() {
        return aggregateSequenceNumber;
    }
}

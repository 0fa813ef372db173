/*
 * MapDB serializer for a set of positions. It writes the count, the first sequence number and then
 * every position. Reading rebuilds the sequence numbers by counting up from the first one.
 */
package io.obrelia.eventstore.event.file;

import java.io.IOException;
import java.util.SortedSet;
import java.util.concurrent.ConcurrentSkipListSet;

import org.jetbrains.annotations.NotNull;
import org.mapdb.DataInput2;
import org.mapdb.DataOutput2;
import org.mapdb.Serializer;

public class PositionInfoSerializer implements Serializer<SortedSet<PositionInfo>> {
    /**
     * The serializer holds no state, so one shared instance serves every caller.
     */
    static final PositionInfoSerializer positionInfoSerializer = new PositionInfoSerializer();
    public static PositionInfoSerializer get() {
        return positionInfoSerializer;
    }

    @Override
    public void serialize(@NotNull DataOutput2 out, @NotNull SortedSet<PositionInfo> value) throws IOException {
        // Sequence numbers are consecutive, so only the first one is written
        out.packInt(value.size());
        out.packLong(value.first().aggregateSequenceNumber);
        for(PositionInfo positionInfo: value) {
            out.packInt(positionInfo.positionWithinSegment);
        }
    }

    @Override
    public SortedSet<PositionInfo> deserialize(@NotNull DataInput2 input, int available) throws IOException {
        int count = input.unpackInt();
        long sequenceNumber = input.unpackLong();
        // A concurrent sorted set ordered by sequence number, safe for callers that read it from
        // several threads.
        SortedSet<PositionInfo> values = new ConcurrentSkipListSet<>();

        for( int i = 0 ; i < count ; i++) {
            int positionWithinSegment = input.unpackInt();
            values.add(new PositionInfo(positionWithinSegment, sequenceNumber++));
        }
        return values;
    }
}

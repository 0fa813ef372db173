/*
 * Holds the result of preparing a write: a buffer, two lengths, position info per string key and
 * an event count. The transaction manager gets one from prepareStore, passes getTransactionLength
 * to claim to reserve space, then hands the whole object to store.
 */
package io.obrelia.eventstore.event;

import io.obrelia.eventstore.event.file.PositionInfo;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

public class PreparedTransaction {
    private final ByteBuffer tempByteBuffer;
    private final int eventBlockLength;
    private final int transactionLength;
    private final Map<String, List<PositionInfo>> positionInfosMap;
    private final int numberOfEvents;

    /**
     * Arguments are kept as given; the buffer and map are shared with the caller, not copied.
     */
    public PreparedTransaction(ByteBuffer tempByteBuffer, int eventBlockLength, int transactionLength,
                               Map<String, List<PositionInfo>> positionInfosMap, int numberOfEvents) {
        this.tempByteBuffer = tempByteBuffer;
        this.eventBlockLength = eventBlockLength;
        this.transactionLength = transactionLength;
        this.positionInfosMap = positionInfosMap;
        this.numberOfEvents = numberOfEvents;
    }

    public int getEventBlockLength() {
        return eventBlockLength;
    }

    public int getTransactionLength() {
        return transactionLength;
    }

    public Map<String, List<PositionInfo>> getPositionInfosMap() { return positionInfosMap; }

    public ByteBuffer getTempByteBuffer() { return tempByteBuffer; }

    public int getNumberOfEvents() { return numberOfEvents; }
}

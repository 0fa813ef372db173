/*
 * Contract for one segment's data file: events are fetched by byte position, and the defaults make
 * a file read-only unless an implementation overrides getWriteBuffer and isWritable.
 */
package io.obrelia.eventstore.event.file;

import io.obrelia.eventstore.event.EventMessageWithToken;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.util.List;
import java.util.function.Consumer;

public interface Datafile extends Closeable {
    void retrieveEvents(List<Integer> positions, Consumer<EventMessageWithToken> onEvent);

    EventMessageWithToken retrieveEvent(int position);

    long getSegment();

    /**
     * The reader starts at the segment number, which it takes as the first sequence number.
     */
    default DatafileReader reader() {
        return new DatafileReader(this, getSegment());
    }

    default MappedByteBuffer getWriteBuffer() { throw new RuntimeException("Write buffer not allowed on read-only datafile"); }

    default boolean isWritable() { return false; }

    ByteBuffer getReadBuffer();

    default void force() {
    }

    default void unmap() {}

    /**
     * Without an override, closing does not unmap the buffer.
     */
    default void closeAndUnmap() throws IOException {
        close();
    }

}

/*
 * A Datafile over an already mapped ByteBuffer, returned by the file-channel manager as its
 * read-only view of a segment. Events are read with absolute gets, so reads never move the
 * buffer's own position. unmap marks the file unusable before the buffer is released.
 */
package io.obrelia.eventstore.event.file;

import io.obrelia.eventstore.event.EventMessageWithToken;
import io.obrelia.eventstore.exception.ErrorCode;
import io.obrelia.eventstore.exception.EventStoreException;
import io.obrelia.eventstore.grpc.ProtobufEventMessage;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.function.Consumer;

public class BufferedDatafile implements Datafile {

    protected final ByteBuffer buffer;
    protected final long segment;
    protected final boolean clearAllowed;
    /**
     * Volatile so that a thread reading through getReadBuffer sees an unmap done by another
     * thread.
     */
    protected volatile boolean unmapped;

    public BufferedDatafile(ByteBuffer buffer, long segment, boolean clearAllowed) {
        this.buffer = buffer;
        this.segment = segment;
        this.clearAllowed = clearAllowed;
    }

    @Override
    public void close() {
        // nothing to do
    }

    @Override
    public void retrieveEvents(List<Integer> positions, Consumer<EventMessageWithToken> onEvent) {
        positions.forEach(position -> onEvent.accept(retrieveEvent(position)));
    }

    @Override
    public EventMessageWithToken retrieveEvent(int position) {
        try {
            // Each record is a 4-byte length followed by that many protobuf bytes; the token is
            // left at 0 and only the position is recorded.
            int eventSize = buffer.getInt(position);
            byte[] bytes = new byte[eventSize];
            for( int i = 0; i < eventSize; i++) {
                bytes[i] = buffer.get(position + 4 + i);
            }
            return new EventMessageWithToken(ProtobufEventMessage.readFrom(bytes), 0, position);
        } catch (Exception ex) {
            // Any failure, a bad length as much as a parse error, is reported as a corrupt store.
            throw new RuntimeException("event store corrupt", ex);
        }
    }


    @Override
    public long getSegment() {
        return segment;
    }

    @Override
    public ByteBuffer getReadBuffer() {
        if (unmapped) {
            throw new EventStoreException(ErrorCode.DATAFILE_READ_ERROR, "File is already unmapped");
        }
        return buffer;
    }

    @Override
    public void unmap() {
        // Flagged before cleaning so that getReadBuffer refuses the buffer even if cleaning fails,
        // and exceptions from cleaning are ignored here.
        unmapped = true;
        //todo: create safer workaround than do-nothing try catch
        try {
            CleanUtils.cleanDirectBuffer(buffer, clearAllowed);
        } catch (Exception e) {
           // Nothing expected
        }
    }
}

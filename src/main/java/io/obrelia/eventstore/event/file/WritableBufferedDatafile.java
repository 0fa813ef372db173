/*
 * Writable view of a memory-mapped datafile: the mapped buffer serves reads through the base class
 * and writes through getWriteBuffer, force flushes it, close flushes and closes the channel, and
 * unmap releases the mapping.
 */
package io.obrelia.eventstore.event.file;

import io.obrelia.eventstore.exception.ErrorCode;
import io.obrelia.eventstore.exception.EventStoreException;

import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class WritableBufferedDatafile extends BufferedDatafile {

    private final FileChannel channel;
    private final MappedByteBuffer writeBuffer;

    /**
     * The same buffer goes to the base class for reading and is kept here for writing.
     */
    public WritableBufferedDatafile(FileChannel channel, MappedByteBuffer buffer, long segment, boolean clearAllowed) {
        super(buffer, segment, clearAllowed);
        this.channel = channel;
        this.writeBuffer = buffer;
    }


    @Override
    public void close() {
        try {
            // Flushes mapped changes to the file before the channel closes.
            writeBuffer.force();
            channel.close();
        } catch (IOException e) {
            throw new EventStoreException(ErrorCode.DATAFILE_WRITE_ERROR,"Close failed for datafile segment: " + getSegment(), e);
        }
    }

    @Override
    public long getSegment() {
        return segment;
    }

    @Override
    public MappedByteBuffer getWriteBuffer() {
        // Fails once the file has been unmapped.
        if( unmapped) {
            throw new EventStoreException(ErrorCode.DATAFILE_READ_ERROR, "File is already unmapped");
        }
        return writeBuffer;
    }

    @Override
    public boolean isWritable() {
        return true;
    }

    @Override
    public void force() {
        try {
            writeBuffer.force();
        } catch( Throwable e) {
            throw new EventStoreException(ErrorCode.DATAFILE_WRITE_ERROR,"Close failed for datafile segment: " + getSegment(), e);
        }
    }

    @Override
    public void unmap() {
        super.unmap();
        try {
            // Errors while releasing the buffer or closing the channel are swallowed, so unmap
            // does not throw.
            CleanUtils.cleanDirectBuffer(writeBuffer, clearAllowed);
            channel.close();
        } catch (Exception e) {
            // ignore
        }
    }


    @Override
    public void closeAndUnmap() throws IOException {
        // Releases the mapping and closes the channel through unmap, without the force that close
        // performs.
        super.unmap();
        unmap();
    }
}

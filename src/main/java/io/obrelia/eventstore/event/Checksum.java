package io.obrelia.eventstore.event;

import java.nio.ByteBuffer;
import java.util.zip.CRC32;

/**
 * CRC32 over a range of a buffer; the buffer's own position is left as it was.
 */
public class Checksum {
    private final CRC32 crc32 = new CRC32();

    public Checksum update(ByteBuffer buffer, int offset, int length) {
        ByteBuffer range = buffer.duplicate();
        range.limit(offset + length);
        range.position(offset);
        crc32.update(range);
        return this;
    }

    public int get() {
        return (int) crc32.getValue();
    }
}

package io.obrelia.eventstore.event.file;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import sun.misc.Unsafe;

/**
 * Releases mapped buffers before their files are deleted, and deletes files with retries.
 */
public class CleanUtils {

    private CleanUtils() {
    }

    /**
     * Unmaps a direct buffer at once, when allowed; otherwise the garbage collector releases it.
     * The buffer must not be used afterwards.
     */
    public static void cleanDirectBuffer(ByteBuffer buffer, boolean allowed) {
        if (!allowed || buffer == null || !buffer.isDirect()) {
            return;
        }
        try {
            Field field = Unsafe.class.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            ((Unsafe) field.get(null)).invokeCleaner(buffer);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot clean buffer", e);
        }
    }

    public static void deleteFile(File file, int retries) throws IOException, InterruptedException {
        for (int attempt = 1; ; attempt++) {
            try {
                Files.deleteIfExists(file.toPath());
                return;
            } catch (IOException e) {
                if (attempt >= retries) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }
}

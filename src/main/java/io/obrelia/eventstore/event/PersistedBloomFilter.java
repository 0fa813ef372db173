/*
 * Wraps a Guava Bloom filter of strings together with the file it is saved to. A filter is made
 * either by create, sized from the expected insertions and false-positive probability, or by load
 * from the file. insertAll, store and mightContain need one of those to have run first, or they
 * throw NullPointerException.
 */
package io.obrelia.eventstore.event;

import com.google.common.hash.BloomFilter;
import com.google.common.hash.Funnel;
import com.google.common.hash.Funnels;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;

/**
 * Bloom filter of the aggregate ids in one segment, kept in its own file.
 */
public class PersistedBloomFilter {
    /**
     * Keys are hashed as UTF-8. Reading a filter back needs the same funnel it was written with,
     * hence one shared constant.
     */
    private static final Funnel<CharSequence> FUNNEL = Funnels.stringFunnel(StandardCharsets.UTF_8);

    private final Path path;
    private final int expectedInsertions;
    private final float fpp;
    private BloomFilter<CharSequence> filter;

    public PersistedBloomFilter(String path, int expectedInsertions, float fpp) {
        this.path = Paths.get(path);
        this.expectedInsertions = expectedInsertions;
        this.fpp = fpp;
    }

    public void create() {
        filter = BloomFilter.create(FUNNEL, expectedInsertions, fpp);
    }

    public void insertAll(Collection<String> keys) {
        // Adding more keys than expectedInsertions still works but raises the false-positive rate.
        keys.forEach(filter::put);
    }

    public void store() {
        // Overwrites any existing file; an IO failure becomes unchecked.
        try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(path))) {
            filter.writeTo(out);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to store bloom filter " + path, e);
        }
    }

    public boolean fileExists() {
        return Files.exists(path);
    }

    public void load() {
        try (InputStream in = new BufferedInputStream(Files.newInputStream(path))) {
            filter = BloomFilter.readFrom(in, FUNNEL);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to load bloom filter " + path, e);
        }
    }

    public boolean mightContain(String key) {
        // False means the key is surely absent; true means it may be present.
        return filter.mightContain(key);
    }

    @Override
    public String toString() {
        return "PersistedBloomFilter{" + path + "}";
    }
}

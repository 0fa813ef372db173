/*
 * Finds event segments on disk by their file names, where the part before the first dot is the
 * segment's first sequence number, and picks which segments to read for a given sequence.
 */
package io.obrelia.eventstore.event;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Comparator;
import java.util.Objects;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class SegmentUtil {
    public SortedSet<Long> getSegments(Path eventsFolder, String suffix) throws IOException {
        try (Stream<Path> files = Files.list(eventsFolder)) {
            return files.filter(path -> path.toString().endsWith(suffix))
                    .map(SegmentUtil::fileToSegmentNumber)
                    .collect(Collectors.toCollection(TreeSet::new));
        }
    }

    /**
     * Returns the segment that holds the sequence plus every later one. For example, segments {0,
     * 100, 200} with sequence 150 give {100, 200}, 250 gives {200}, and 100 gives {100, 200}. With
     * more than one segment, a sequence below the first segment makes headSet empty, and last()
     * throws NoSuchElementException.
     */
    public SortedSet<Long> filter(SortedSet<Long> segments, Long sequence) {
        Objects.requireNonNull(sequence, "sequence number cannot be null");
        Assert.notEmpty(segments, "segments set cannot be empty");

        if( segments.size() == 1) return new TreeSet<>(segments);

        SortedSet<Long> tailSet = segments.tailSet(sequence);
        if( tailSet.isEmpty()) return new TreeSet<>(Collections.singletonList(segments.last()));
        if( Objects.equals(tailSet.first(), sequence)) return new TreeSet<>(tailSet);

        Long lastFromHeadSet = segments.headSet(sequence).last();
        SortedSet<Long> result = new TreeSet<>(segments.tailSet(sequence));
        result.add(lastFromHeadSet);
        return result;
    }

    public static Long fileToSegmentNumber(Path path) {
        String filename = path.getFileName().toString();
        // "100.events" yields 100; a name with no dot or a non-numeric prefix throws.
        return Long.valueOf(filename.substring(0, filename.indexOf(".")));
    }

    public long getSegmentFor(Path eventsFolder, String fileSuffix, long sequence) throws IOException {
        try (Stream<Path> files = Files.list(eventsFolder)) {
            return files.filter(path -> path.toString().endsWith(fileSuffix))
                    .map(SegmentUtil::fileToSegmentNumber)
                    .filter(firstSequence -> firstSequence <= sequence)
                    .sorted(Comparator.reverseOrder()).findFirst().orElse(-1L);
        }
    }
}

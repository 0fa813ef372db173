/*
 * Starts a standalone event store on a temporary folder with 4 KiB segments and checks how it
 * stores data on disk. The tests cover events rolling over into new segment files and being read
 * back across them, the exact point at which a segment is full, the backup listing of closed
 * segments, a restart, and recovery from a torn transaction. Each test boots its own node with
 * start() and closes it, with its client, in try-with-resources, so the restart tests can boot a
 * second node on the same folder. Index and bloom files show up some time after a segment closes,
 * so tests poll for them with waitFor().
 */
package io.obrelia.eventstore.event;

import io.obrelia.eventstore.Event;
import io.obrelia.eventstore.EventStoreApplication;
import io.obrelia.eventstore.TestClient;
import io.obrelia.eventstore.grpc.EventWithToken;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.web.client.RestTemplate;

import static io.obrelia.eventstore.TestClient.event;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Segments of 4 KiB: about a hundred events fill one.
 */
class StorageTest {

    /**
     * The fixed gRPC port the clients connect to; the HTTP port is left to the system and read
     * back from the web server where a test needs it.
     */
    private static final int PORT = 18124;

    /**
     * A fresh empty folder for each test, so no test sees another's segments; the restart tests
     * reuse it within one test.
     */
    @TempDir
    Path folder;

    /**
     * Boots a node in-process without clustering; at 4096 bytes per segment a few hundred small
     * events span several segment files. The caller must close the returned context to stop the
     * node and free the port.
     */
    private ConfigurableApplicationContext start() {
        return new SpringApplicationBuilder(EventStoreApplication.class).run(
                "--obrelia.eventstore.cluster.enabled=false", "--obrelia.eventstore.port=" + PORT, "--server.port=0",
                "--obrelia.eventstore.storage.maxSegmentSize=4096", "--obrelia.eventstore.storage.folder=" + folder);
    }

    /**
     * Names of the files in the default context's folder that end in the suffix, in name order.
     * The names are zero-padded numbers, so name order is also numeric order.
     */
    private List<String> files(String suffix) throws IOException {
        try (Stream<Path> files = Files.list(folder.resolve("default"))) {
            return files.map(path -> path.getFileName().toString()).filter(name -> name.endsWith(suffix)).sorted()
                        .collect(Collectors.toList());
        }
    }

    /**
     * Writes enough to fill several segments, then reads the aggregate and the token stream back,
     * so every read must cross segment boundaries.
     */
    @Test
    void eventsRollOverToNewSegmentsAndAreReadAcrossThem() throws Exception {
        try (ConfigurableApplicationContext node = start(); TestClient client = new TestClient(PORT)) {
            client.appendAll("order", 400, 10);

            List<String> segments = files(".events");
            assertTrue(segments.size() > 2, segments.toString());
            // Segment names are the token of the segment's first event; the next test expects a
            // second segment named 2 after tokens 0 and 1.
            long secondSegment = Long.parseLong(segments.get(1).replace(".events", ""));
            assertTrue(secondSegment > 0 && secondSegment % 10 == 0, segments.toString());
            // The first segment is closed because later segments follow it, but its index and
            // bloom files may not be written yet.
            waitFor(() -> files(".index").contains(segments.get(0).replace(".events", ".index"))
                    && files(".bloom").contains(segments.get(0).replace(".events", ".bloom")));

            // Sequence numbers must come back contiguous from 0 to 399, with no event lost or
            // repeated at a segment boundary.
            List<Event> events = client.read("order", 0, false);
            assertEquals(400, events.size());
            for (int i = 0; i < events.size(); i++) {
                assertEquals(i, events.get(i).getAggregateSequenceNumber());
            }
            // With a single aggregate, each event's token equals its sequence number, so the 400th
            // event carries 399 for both.
            List<EventWithToken> stream = client.listAll(0, 400);
            assertEquals(400, stream.size());
            assertEquals(399, stream.get(399).getToken());
            assertEquals(399, stream.get(399).getEvent().getAggregateSequenceNumber());
        }
    }

    @Test
    void aTransactionEndingEightBytesBeforeTheSegmentEndStaysInIt() throws Exception {
        try (ConfigurableApplicationContext node = start(); TestClient client = new TestClient(PORT)) {
            Event first = event("order", 0);
            // Segment header 5 bytes, then per transaction 11 bytes of header and event length and
            // a 4 byte checksum; the second transaction leaves 8 bytes.
            int room = 4096 - 5 - (15 + first.getSerializedSize()) - 15 - 8;
            // Sizes the event in two steps: build it with a guessed payload of room-100
            // characters, then add the gap between room and the size that guess produced. For
            // example, with room 3900 and a first build of 3850 bytes, the payload grows from 3800
            // to 3850 characters.
            Event second = event("order", 1).toBuilder().setPayloadData("x".repeat(room - 100)).build();
            second = second.toBuilder().setPayloadData("x".repeat(room - 100 + room - second.getSerializedSize())).build();
            assertEquals(room, second.getSerializedSize());
            client.append(first).get();
            client.append(second).get();
            // This event no longer fits in segment 0, so it opens a new segment named after its
            // token, 2.
            client.append(event("order", 2)).get();

            assertEquals(List.of(0L, 1L, 2L), client.listAll(0, 3).stream().map(EventWithToken::getToken).collect(Collectors.toList()));
            assertEquals(List.of("00000000000000000000.events", "00000000000000000002.events"), files(".events"));
        }
    }

    @Test
    void backupListsTheFilesOfTheClosedSegments() throws Exception {
        try (ConfigurableApplicationContext node = start(); TestClient client = new TestClient(PORT)) {
            client.appendAll("order", 300, 10);
            List<String> segments = files(".events");
            // The last segment is still being written; its name must not appear in the listing.
            String writing = segments.get(segments.size() - 1).replace(".events", "");
            // Waits until every closed segment has its bloom file, so the listing is complete.
            waitFor(() -> files(".bloom").size() == segments.size() - 1);

            String url = "http://localhost:" + ((WebServerApplicationContext) node).getWebServer().getPort() + "/v1/backup/filenames";
            String[] listed = new RestTemplate().getForObject(url, String[].class);

            // Three files are expected for each closed segment.
            assertEquals(3 * (segments.size() - 1), listed.length);
            for (String file : listed) {
                assertTrue(Files.exists(Path.of(file)), file);
                assertFalse(file.contains(writing), file);
            }
            // Listing the segments leaves no directory open.
            for (int i = 0; i < 50; i++) {
                new RestTemplate().getForObject(url, String[].class);
            }
            // toRealPath resolves links in the temporary path so it can equal the targets read
            // from /proc/self/fd, where Linux lists this process's open descriptors as links.
            // Fewer than five links to the folder after 51 listings shows the listings do not each
            // keep one open.
            Path directory = folder.resolve("default").toRealPath();
            try (Stream<Path> open = Files.list(Path.of("/proc/self/fd"))) {
                assertTrue(open.filter(fd -> directory.equals(link(fd))).count() < 5);
            }
        }
    }

    @Test
    void orderlyRestartKeepsEventsSnapshotsAndSequences() throws Exception {
        try (ConfigurableApplicationContext node = start(); TestClient client = new TestClient(PORT)) {
            client.appendAll("order", 200, 10);
            // A snapshot at sequence 149, within events 0 to 199.
            client.appendSnapshot(event("order", 149).toBuilder().setPayloadType("Snapshot").build());
        }
        try (ConfigurableApplicationContext node = start(); TestClient client = new TestClient(PORT)) {
            assertEquals(199, client.highest("order"));
            List<Event> withSnapshot = client.read("order", 0, true);
            assertEquals("Snapshot", withSnapshot.get(0).getPayloadType());
            // The snapshot plus the 50 events after it, 150 to 199, makes 51.
            assertEquals(51, withSnapshot.size());

            client.append(event("order", 200)).get();
            // The token counter resumes at 200 after the restart instead of starting over.
            EventWithToken next = client.listAll(200, 1).get(0);
            assertEquals(200, next.getToken());
            assertEquals(200, next.getEvent().getAggregateSequenceNumber());
        }
    }

    @Test
    void afterACrashAHalfWrittenTransactionIsCutOff() throws Exception {
        try (ConfigurableApplicationContext node = start(); TestClient client = new TestClient(PORT)) {
            client.appendAll("order", 20, 5);
        }
        // What a killed node leaves: its running marker, and a transaction whose length was never
        // written.
        Files.write(folder.resolve(".running"), new byte[0]);
        Path segment = folder.resolve("default").resolve(files(".events").get(0));
        try (FileChannel channel = new RandomAccessFile(segment.toFile(), "rw").getChannel()) {
            // getInt reads big-endian, the buffer's default byte order.
            MappedByteBuffer buffer = channel.map(FileChannel.MapMode.READ_WRITE, 0, channel.size());
            int end = 5;
            // Walks the transactions from just after the 5-byte segment header. Each step skips a
            // 4-byte length, one byte, two bytes, the data and a 4-byte checksum; a length that is
            // not positive ends the walk.
            for (int length; (length = buffer.getInt(end)) > 0; ) {
                end += 4 + 1 + 2 + length + 4;
            }
            // Leaves the length at end as zero and fills the 396 bytes after it with ones, like a
            // body whose length was never written.
            for (int position = end + 4; position < end + 400; position++) {
                buffer.put(position, (byte) 1);
            }
            buffer.force();
        }

        try (ConfigurableApplicationContext node = start(); TestClient client = new TestClient(PORT)) {
            // A highest sequence of 19 shows the junk bytes were not read as events.
            assertEquals(19, client.highest("order"));
            client.append(event("order", 20)).get();
            assertEquals(21, client.read("order", 0, false).size());

            // Reading on past the last transaction must find the end, not the cut-off bytes.
            BlockingQueue<EventWithToken> received = new LinkedBlockingQueue<>();
            client.listEvents(0, 100, received);
            for (int token = 0; token <= 20; token++) {
                // poll returns null on a timeout, so a missing event fails here.
                assertEquals(token, received.poll(5, TimeUnit.SECONDS).getToken());
            }
            client.append(event("order", 21)).get();
            assertEquals(21, received.poll(5, TimeUnit.SECONDS).getToken());
        }
    }

    /**
     * Returns null if the link cannot be read, for example when the descriptor closed after the
     * listing; null never equals the folder, so such entries go uncounted.
     */
    private static Path link(Path fd) {
        try {
            return Files.readSymbolicLink(fd);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Polls up to 50 times, 100 ms apart (about five seconds), then asserts once more, so a check
     * that never holds fails the test.
     */
    private static void waitFor(Check check) throws Exception {
        for (int i = 0; i < 50 && !check.holds(); i++) {
            Thread.sleep(100);
        }
        assertTrue(check.holds());
    }

    /**
     * Like a boolean supplier but allowed to throw, so a check can call files(), which throws
     * IOException.
     */
    private interface Check {
        boolean holds() throws Exception;
    }
}

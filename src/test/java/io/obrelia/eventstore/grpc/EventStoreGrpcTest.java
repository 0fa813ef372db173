/*
 * Runs one standalone node for the whole class and drives its gRPC interface through a TestClient
 * that is opened before each test and closed after it. The tests cover appends and reads by
 * aggregate, refusal of broken or oversized batches, snapshot reads, the permit-driven event
 * stream and cluster info. All tests share the context, so each uses its own aggregate names, and
 * the stream test starts from the store's current token instead of 0. The request limit is set to
 * 2000 bytes so that a single event can exceed it.
 */
package io.obrelia.eventstore.grpc;

import io.obrelia.eventstore.Event;
import io.obrelia.eventstore.TestClient;
import io.obrelia.eventstore.event.DistributedTransactionManager;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import static io.obrelia.eventstore.TestClient.errorCode;
import static io.obrelia.eventstore.TestClient.event;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

@SpringBootTest(properties = {"obrelia.eventstore.cluster.enabled=false", "obrelia.eventstore.port=18123",
        "server.port=0", "obrelia.eventstore.storage.maxSegmentSize=1048576",
        "obrelia.eventstore.storage.maxRequestSize=2000"})
@DirtiesContext
class EventStoreGrpcTest {

    // Gives the stream test the token the next appended event will get, which depends on what
    // earlier tests appended.
    @Autowired
    private DistributedTransactionManager distributedTransactionManager;
    private TestClient client;

    @DynamicPropertySource
    static void storage(DynamicPropertyRegistry registry) throws IOException {
        // Picks a fresh temporary storage folder before the context starts.
        String folder = Files.createTempDirectory("eventstore").toString();
        registry.add("obrelia.eventstore.storage.folder", () -> folder);
    }

    @BeforeEach
    void connect() {
        client = new TestClient(18123);
    }

    @AfterEach
    void disconnect() {
        client.close();
    }

    @Test
    void appendedEventsComeBackByAggregate() throws Exception {
        // One batch across two aggregates; highest() then gives the last sequence number of each.
        client.append(event("order-1", 0), event("order-1", 1), event("order-2", 0)).get(10, TimeUnit.SECONDS);

        List<Event> events = client.read("order-1", 0, false);

        assertEquals(2, events.size());
        assertEquals(0, events.get(0).getAggregateSequenceNumber());
        assertEquals("payload-1", events.get(1).getPayloadData());
        assertEquals(1, client.highest("order-1"));
        assertEquals(0, client.highest("order-2"));
    }

    @Test
    void batchThatBreaksASequenceIsRefusedWhole() {
        // batch-2 jumps from 1 to 5. batch-1, valid on its own, is not stored either, which shows
        // the batch is refused as a whole.
        ExecutionException refused = assertThrows(ExecutionException.class, () -> client.append(
                event("batch-1", 0), event("batch-2", 0), event("batch-2", 1), event("batch-2", 5)).get(10, TimeUnit.SECONDS));

        assertEquals("ES-2000", errorCode(refused));
        // -1 is the highest sequence of an aggregate with no events.
        assertEquals(-1, client.highest("batch-1"));
        assertEquals(-1, client.highest("batch-2"));
    }

    @Test
    void batchLargerThanTheMaximumRequestIsRefused() {
        // The 2000-character payload alone reaches the 2000-byte limit, so with the other fields
        // the request is over it.
        Event large = event("large", 0).toBuilder().setPayloadData(String.join("", Collections.nCopies(2000, "x"))).build();

        ExecutionException refused = assertThrows(ExecutionException.class, () -> client.append(large).get(10, TimeUnit.SECONDS));

        assertEquals("ES-2001", errorCode(refused));
    }

    @Test
    void newestSnapshotComesFirstThenTheEventsAfterIt() throws Exception {
        client.append(event("snap", 0), event("snap", 1), event("snap", 2)).get(10, TimeUnit.SECONDS);
        // Two snapshots; a read with snapshots must pick the newer one, at sequence 1.
        client.appendSnapshot(event("snap", 0).toBuilder().setPayloadType("Snapshot").build());
        client.appendSnapshot(event("snap", 1).toBuilder().setPayloadType("Snapshot").build());
        client.append(event("snap", 3)).get(10, TimeUnit.SECONDS);

        List<Event> withSnapshot = client.read("snap", 0, true);
        List<Event> withoutSnapshot = client.read("snap", 0, false);

        // The snapshot at 1 stands in for events 0 and 1, followed by events 2 and 3; without
        // snapshots all four come back.
        assertEquals(List.of("Snapshot:1", "OrderEvent:2", "OrderEvent:3"),
                     withSnapshot.stream().map(e -> e.getPayloadType() + ":" + e.getAggregateSequenceNumber()).collect(Collectors.toList()));
        assertEquals(4, withoutSnapshot.size());
        // From past the event after the snapshot, the snapshot would leave a gap: events only.
        assertEquals(List.of("OrderEvent:3"),
                     client.read("snap", 3, true).stream().map(e -> e.getPayloadType() + ":" + e.getAggregateSequenceNumber()).collect(Collectors.toList()));
    }

    @Test
    void unknownAggregateHasNoEvents() {
        assertTrue(client.read("nobody", 0, true).isEmpty());
        assertEquals(-1, client.highest("nobody"));
    }

    @Test
    void listEventsSendsAsManyAsPermittedThenLiveEvents() throws Exception {
        long first = distributedTransactionManager.getSequenceNumber("default");
        client.append(event("stream", 0), event("stream", 1), event("stream", 2)).get(10, TimeUnit.SECONDS);
        BlockingQueue<EventWithToken> received = new LinkedBlockingQueue<>();

        // Two permits: exactly two events arrive, then nothing within half a second.
        StreamObserver<GetEventsRequest> requests = client.listEvents(first, 2, received);
        assertEquals(first, received.poll(5, TimeUnit.SECONDS).getToken());
        assertEquals(first + 1, received.poll(5, TimeUnit.SECONDS).getToken());
        assertNull(received.poll(500, TimeUnit.MILLISECONDS));

        // Of the ten new permits, the third stored event uses one and the live event at sequence 3
        // another.
        requests.onNext(GetEventsRequest.newBuilder().setNumberOfPermits(10).build());
        assertEquals(first + 2, received.poll(5, TimeUnit.SECONDS).getToken());
        client.append(event("stream", 3)).get(10, TimeUnit.SECONDS);
        EventWithToken live = received.poll(5, TimeUnit.SECONDS);
        assertEquals(first + 3, live.getToken());
        assertEquals(3, live.getEvent().getAggregateSequenceNumber());
        assertNull(received.poll(500, TimeUnit.MILLISECONDS));

        // Live events past the 8 permits left wait for new permits, which then send them.
        client.append(IntStream.range(4, 14).mapToObj(sequence -> event("stream", sequence)).toArray(Event[]::new)).get(10, TimeUnit.SECONDS);
        // Ten events, tokens first+4 to first+13; only the first eight are sent.
        for (int token = 4; token < 12; token++) {
            assertEquals(first + token, received.poll(5, TimeUnit.SECONDS).getToken());
        }
        assertNull(received.poll(500, TimeUnit.MILLISECONDS));
        // Two more permits release the two events that waited.
        requests.onNext(GetEventsRequest.newBuilder().setNumberOfPermits(2).build());
        assertEquals(first + 12, received.poll(5, TimeUnit.SECONDS).getToken());
        assertEquals(first + 13, received.poll(5, TimeUnit.SECONDS).getToken());
        requests.onCompleted();
    }

    @Test
    void standaloneNodeNamesItselfAsMaster() {
        // With clustering off, the node reports itself as master, with its own gRPC port.
        ClusterInfo clusterInfo = ClusterGrpc.newBlockingStub(client.channel)
                                             .retrieveClusterInfo(RetrieveClusterInfoRequest.getDefaultInstance());

        assertEquals(18123, clusterInfo.getMaster().getGrpcPort());
    }
}

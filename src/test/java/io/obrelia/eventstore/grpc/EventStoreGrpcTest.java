package io.obrelia.eventstore.grpc;

import io.obrelia.eventstore.Event;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

@SpringBootTest(properties = {"obrelia.eventstore.cluster.enabled=false", "obrelia.eventstore.port=18123",
        "server.port=0", "obrelia.eventstore.storage.maxSegmentSize=1048576"})
@DirtiesContext
class EventStoreGrpcTest {

    private ManagedChannel channel;
    private EventStoreGrpc.EventStoreStub eventStore;

    @DynamicPropertySource
    static void storage(DynamicPropertyRegistry registry) throws IOException {
        String folder = Files.createTempDirectory("eventstore").toString();
        registry.add("obrelia.eventstore.storage.folder", () -> folder);
    }

    @BeforeEach
    void connect() {
        channel = ManagedChannelBuilder.forAddress("localhost", 18123).usePlaintext().build();
        eventStore = EventStoreGrpc.newStub(channel);
    }

    @AfterEach
    void disconnect() {
        channel.shutdownNow();
    }

    @Test
    void appendedEventsComeBackByAggregate() throws Exception {
        append(event("order-1", 0), event("order-1", 1)).get(10, TimeUnit.SECONDS);

        List<Event> events = new ArrayList<>();
        EventStoreGrpc.newBlockingStub(channel)
                      .listAggregateEvents(GetAggregateEventsRequest.newBuilder().setAggregateId("order-1").build())
                      .forEachRemaining(events::add);

        assertEquals(2, events.size());
        assertEquals(0, events.get(0).getAggregateSequenceNumber());
        assertEquals("payload-1", events.get(1).getPayloadData());
    }

    private CompletableFuture<Confirmation> append(Event... events) {
        CompletableFuture<Confirmation> confirmation = new CompletableFuture<>();
        StreamObserver<Event> request = eventStore.appendEvent(new StreamObserver<Confirmation>() {
            @Override
            public void onNext(Confirmation value) {
                confirmation.complete(value);
            }

            @Override
            public void onError(Throwable t) {
                confirmation.completeExceptionally(t);
            }

            @Override
            public void onCompleted() {
                assertTrue(confirmation.isDone());
            }
        });
        for (Event event : events) {
            request.onNext(event);
        }
        request.onCompleted();
        return confirmation;
    }

    private static Event event(String aggregateId, long sequence) {
        return Event.newBuilder().setAggregateIdentifier(aggregateId).setAggregateSequenceNumber(sequence)
                    .setPayloadType("OrderEvent").setPayloadData("payload-" + sequence).build();
    }
}

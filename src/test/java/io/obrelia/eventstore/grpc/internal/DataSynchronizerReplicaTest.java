/*
 * Starts a fake master gRPC server and points this node's replica at it. It checks that the
 * replica stores the transaction the master sends, asks next from the token after it, records the
 * master's safepoint, and reports when the master ends the transaction stream. The replica runs
 * inside a standalone node, so the stored events are read back through the ordinary client on that
 * node's port.
 */
package io.obrelia.eventstore.grpc.internal;

import io.obrelia.eventstore.TestClient;
import io.obrelia.eventstore.event.EventType;
import io.obrelia.eventstore.event.SafepointController;
import io.obrelia.eventstore.grpc.cluster.InternalTokenAddingInterceptor;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.Server;
import io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import static io.obrelia.eventstore.TestClient.event;
import static io.obrelia.eventstore.TestClient.recorder;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The replica against a master that sends one transaction and one safepoint.
 */
@SpringBootTest(properties = {"obrelia.eventstore.cluster.enabled=false", "obrelia.eventstore.port=18150", "server.port=0"})
@DirtiesContext
class DataSynchronizerReplicaTest {

    @Autowired
    private DataSynchronizerReplica replica;
    @Autowired
    private SafepointController safepointController;

    @DynamicPropertySource
    static void storage(DynamicPropertyRegistry registry) throws IOException {
        String folder = Files.createTempDirectory("eventstore").toString();
        registry.add("obrelia.eventstore.storage.folder", () -> folder);
    }

    @Test
    void storesWhatTheMasterSendsAndConfirmsTheNextToken() throws Exception {
        // Every request the replica sends on the transaction stream, in order.
        BlockingQueue<GetTransactionsRequest> requests = new LinkedBlockingQueue<>();
        // Holds the master's response observer so the test can end the stream later; it is a
        // one-element array because the anonymous class cannot assign a local variable.
        StreamObserver<TransactionWithToken>[] transactions = new StreamObserver[1];
        Server master = NettyServerBuilder.forPort(18250).addService(new DataSynchronizerGrpc.DataSynchronizerImplBase() {
            @Override
            public StreamObserver<GetTransactionsRequest> syncTransactions(StreamObserver<TransactionWithToken> responseObserver) {
                transactions[0] = responseObserver;
                return recorder(request -> {
                    requests.add(request);
                    // A request naming a requester gets one transaction of two events at the
                    // tracking token it asked for.
                    if (request.hasRequester()) {
                        responseObserver.onNext(TransactionWithToken.newBuilder().setToken(request.getTrackingToken())
                                                                    .addEvents(event("replicated", 0)).addEvents(event("replicated", 1)).build());
                    }
                });
            }

            @Override
            public StreamObserver<GetTransactionsRequest> syncSnapshots(StreamObserver<TransactionWithToken> responseObserver) {
                // The snapshot stream takes requests and sends nothing.
                return recorder(request -> {
                });
            }

            @Override
            public StreamObserver<RegisterSafepointListenerRequest> registerSafepointListener(StreamObserver<SafepointMessage> responseObserver) {
                // Each safepoint registration is answered with token 2 for events of the default
                // context.
                return recorder(request -> responseObserver.onNext(
                        SafepointMessage.newBuilder().setContext("default").setType("Event").setToken(2).build()));
            }
        }).build().start();
        ManagedChannel channel = ManagedChannelBuilder.forAddress("localhost", 18250).usePlaintext().build();
        CountDownLatch disconnected = new CountDownLatch(1);
        try (TestClient client = new TestClient(18150)) {
            // The latch counts down when the replica reports the master gone.
            replica.start(channel, NodeInfo.newBuilder().setNodeName("replica").build(), disconnected::countDown,
                          new InternalTokenAddingInterceptor(null));

            // With an empty store the replica first asks from token 0; after storing the two
            // events it asks from 2.
            assertEquals(0, requests.poll(5, TimeUnit.SECONDS).getTrackingToken());
            assertEquals(2, requests.poll(5, TimeUnit.SECONDS).getTrackingToken());
            assertEquals(2, client.read("replicated", 0, false).size());
            // The safepoint comes on a separate stream, so the test polls for up to about five
            // seconds.
            for (int i = 0; i < 50 && safepointController.get(EventType.Event, "default") != 2; i++) {
                Thread.sleep(100);
            }
            assertEquals(2, safepointController.get(EventType.Event, "default"));

            // Ending the transaction stream from the master's side must trigger the disconnect
            // callback.
            transactions[0].onCompleted();
            assertTrue(disconnected.await(5, TimeUnit.SECONDS));
        } finally {
            // Shut down even after a failed assertion, so port 18250 is freed.
            channel.shutdownNow();
            master.shutdownNow();
        }
    }
}

/*
 * Starts a real node with access control on and checks that gRPC calls need the token of a
 * registered application, and that internal cluster calls need the internal token. Both tests use
 * fixed ports, 18128 for clients and 18228 for cluster traffic, with a temporary storage folder.
 * The web port is random and is read from the running server. Refusals are told apart by their
 * error code, taken from the gRPC trailers with TestClient.errorCode.
 */
package io.obrelia.eventstore.application;

import io.obrelia.eventstore.EventStoreApplication;
import io.obrelia.eventstore.TestClient;
import io.obrelia.eventstore.grpc.GrpcMetadataKeys;
import io.obrelia.eventstore.grpc.cluster.InternalTokenAddingInterceptor;
import io.obrelia.eventstore.grpc.internal.ClusterManagerGrpc;
import io.obrelia.eventstore.grpc.internal.NodeInfo;
import io.grpc.ClientInterceptors;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.Metadata;
import io.grpc.StatusRuntimeException;
import io.grpc.stub.MetadataUtils;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.web.client.RestTemplate;

import static io.obrelia.eventstore.TestClient.errorCode;
import static io.obrelia.eventstore.TestClient.event;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class AccessControlTest {

    @TempDir
    Path folder;

    private ConfigurableApplicationContext start(boolean clustered) {
        // The internal port and token are set even with clustering off; only the clustered test
        // calls that port.
        return new SpringApplicationBuilder(EventStoreApplication.class).run(
                "--obrelia.eventstore.cluster.enabled=" + clustered, "--obrelia.eventstore.accesscontrol.enabled=true",
                "--obrelia.eventstore.cluster.internalToken=internal-secret", "--obrelia.eventstore.cluster.internalPort=18228",
                "--obrelia.eventstore.port=18128", "--server.port=0", "--obrelia.eventstore.storage.folder=" + folder);
    }

    private static TestClient clientWithToken(String token) {
        Metadata headers = new Metadata();
        // The interceptor attaches this header to every call on the channel.
        headers.put(GrpcMetadataKeys.TOKEN_KEY, token);
        return new TestClient(ManagedChannelBuilder.forAddress("localhost", 18128).usePlaintext()
                                                   .intercept(MetadataUtils.newAttachHeadersInterceptor(headers)).build());
    }

    @Test
    void onlyCallsWithTheTokenOfAnApplicationAreServed() throws Exception {
        // try-with-resources closes the clients first and the node last, in reverse order of
        // opening.
        try (ConfigurableApplicationContext node = start(false);
             TestClient billing = clientWithToken("billing-token");
             TestClient wrong = clientWithToken("wrong-token");
             TestClient anonymous = new TestClient(18128)) {
            String applications = "http://localhost:" + ((WebServerApplicationContext) node).getWebServer().getPort() + "/v1/applications";
            RestTemplate http = new RestTemplate();
            // Registers application billing with its token over REST; from then on that token is
            // accepted.
            http.postForEntity(applications, Map.of("name", "billing", "token", "billing-token"), Void.class);

            billing.append(event("invoice", 0)).get();
            // A call with no token is refused with ES-1000, and a call with an unknown token with
            // ES-1001.
            assertEquals("ES-1000", errorCode(assertThrows(ExecutionException.class, () -> anonymous.append(event("invoice", 1)).get())));
            assertEquals("ES-1001", errorCode(assertThrows(ExecutionException.class, () -> wrong.append(event("invoice", 1)).get())));

            http.delete(applications + "/billing");
            // The refusal is checked right after the REST delete, so deleting an application takes
            // effect for its token at once.
            assertEquals("ES-1001", errorCode(assertThrows(ExecutionException.class, () -> billing.append(event("invoice", 1)).get())));
        }
    }

    @Test
    void internalCallsNeedTheInternalToken() {
        // The channel is built before the node runs, which works because gRPC channels connect
        // only at the first call.
        ManagedChannel channel = ManagedChannelBuilder.forAddress("localhost", 18228).usePlaintext().build();
        NodeInfo candidate = NodeInfo.newBuilder().setNodeName("other").build();
        try (ConfigurableApplicationContext node = start(true)) {
            StatusRuntimeException refused = assertThrows(StatusRuntimeException.class,
                                                          () -> ClusterManagerGrpc.newBlockingStub(channel).requestLeader(candidate));
            assertEquals("ES-1001", errorCode(refused));
            // The same call with the interceptor adding the internal secret must not throw; its
            // answer is not checked.
            ClusterManagerGrpc.newBlockingStub(ClientInterceptors.intercept(channel, new InternalTokenAddingInterceptor("internal-secret")))
                              .requestLeader(candidate);
        } finally {
            // Shut down in finally, so the channel is closed even when the node fails to start.
            channel.shutdownNow();
        }
    }
}

/*
 * Boots a node with TLS on its gRPC port, using a self-signed certificate for localhost. It checks
 * that a client trusting that certificate can append and read, while a plaintext client on the
 * same port gets an error. The node and both clients close in try-with-resources before the
 * finally block deletes the certificate files.
 */
package io.obrelia.eventstore.grpc;

import io.obrelia.eventstore.EventStoreApplication;
import io.obrelia.eventstore.TestClient;
import io.grpc.StatusRuntimeException;
import io.grpc.netty.GrpcSslContexts;
import io.grpc.netty.NettyChannelBuilder;
import io.netty.handler.ssl.util.SelfSignedCertificate;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

import static io.obrelia.eventstore.TestClient.event;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class TlsTest {

    @TempDir
    Path folder;

    @Test
    void tlsClientIsServedAndPlainClientRefused() throws Exception {
        // Writes a certificate and its key to temporary files; the node loads them as its chain
        // and private key, and the TLS client trusts exactly that certificate.
        SelfSignedCertificate certificate = new SelfSignedCertificate("localhost");
        try (ConfigurableApplicationContext node = new SpringApplicationBuilder(EventStoreApplication.class).run(
                "--obrelia.eventstore.cluster.enabled=false", "--obrelia.eventstore.port=18160", "--server.port=0",
                "--obrelia.eventstore.storage.folder=" + folder, "--obrelia.eventstore.ssl.enabled=true",
                "--obrelia.eventstore.ssl.certChainFile=" + certificate.certificate(),
                "--obrelia.eventstore.ssl.privateKeyFile=" + certificate.privateKey());
             TestClient tls = new TestClient(NettyChannelBuilder.forAddress("localhost", 18160).sslContext(
                     GrpcSslContexts.forClient().trustManager(certificate.certificate()).build()).build());
             TestClient plain = new TestClient(18160)) {
            tls.append(event("secure", 0), event("secure", 1)).get();
            assertEquals(2, tls.read("secure", 0, false).size());

            // The plaintext client fails on its first call with a gRPC status error.
            assertThrows(StatusRuntimeException.class, () -> plain.highest("secure"));
        } finally {
            certificate.delete();
        }
    }
}

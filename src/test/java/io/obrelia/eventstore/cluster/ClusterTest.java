/*
 * Integration tests that start three event store nodes and drive them over REST and gRPC.
 * formCluster starts every node, has nodes 1 and 2 join node 0's internal port, and then polls
 * until all active nodes name the same master and that master's status lists two nodes. The tests
 * then check the master each node reports, replication of events, safepoints and applications,
 * refusal of appends on a replica, node deletion, and failover with the old master catching up.
 */
package io.obrelia.eventstore.cluster;

import io.obrelia.eventstore.EventStoreApplication;
import io.obrelia.eventstore.TestClient;
import io.obrelia.eventstore.application.ApplicationController;
import io.obrelia.eventstore.application.jpa.Application;
import io.obrelia.eventstore.event.EventType;
import io.obrelia.eventstore.event.SafepointController;
import io.obrelia.eventstore.event.domainevent.SegmentEventStorage;
import io.obrelia.eventstore.grpc.ClusterGrpc;
import io.obrelia.eventstore.grpc.RetrieveClusterInfoRequest;
import io.obrelia.eventstore.grpc.cluster.ClusterConfiguration;
import io.obrelia.eventstore.grpc.internal.NodeInfo;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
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
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Three nodes in one JVM, each with its own ports, storage folder and database.
 */
class ClusterTest {

    @TempDir
    Path folder;

    /**
     * Indexed by node number. A slot stays filled after its node is closed, so master() checks
     * isActive.
     */
    private final ConfigurableApplicationContext[] nodes = new ConfigurableApplicationContext[3];
    private final RestTemplate http = new RestTemplate();

    private ConfigurableApplicationContext start(int node) {
        // gRPC ports are 18140 plus the node number and internal ports 18240 plus it, so node0
        // listens internally on 18240, the port the other two join.
        nodes[node] = new SpringApplicationBuilder(EventStoreApplication.class).run(
                "--obrelia.eventstore.cluster.nodeName=node" + node, "--obrelia.eventstore.hostName=localhost",
                "--obrelia.eventstore.cluster.internalHostName=localhost", "--obrelia.eventstore.port=" + grpcPort(node),
                "--obrelia.eventstore.cluster.internalPort=" + (18240 + node), "--server.port=0",
                "--obrelia.eventstore.storage.folder=" + folder.resolve("node" + node));
        return nodes[node];
    }

    private static int grpcPort(int node) {
        return 18140 + node;
    }

    private String url(int node, String path) {
        return "http://localhost:" + ((WebServerApplicationContext) nodes[node]).getWebServer().getPort() + path;
    }

    private void formCluster() throws Exception {
        for (int node = 0; node < 3; node++) {
            start(node);
        }
        // Nodes 1 and 2 join through node 0's internal address; node 0 itself joins nothing.
        http.postForEntity(url(1, "/v1/cluster"), Map.of("internalHostName", "localhost", "internalPort", 18240), Void.class);
        http.postForEntity(url(2, "/v1/cluster"), Map.of("internalHostName", "localhost", "internalPort", 18240), Void.class);
        waitFor(() -> master() >= 0 && replicasConnected());
    }

    /**
     * The node all running nodes name as master, or -1 while they do not agree.
     */
    private int master() {
        List<String> masters = new ArrayList<>();
        for (ConfigurableApplicationContext node : nodes) {
            if (node != null && node.isActive()) {
                var master = node.getBean(ClusterConfiguration.class).getMaster();
                masters.add(master == null ? null : master.getNodeName());
            }
        }
        String first = masters.get(0);
        // Example: masters node2, node2 and null give -1, because the third node has no master
        // yet; node2 three times gives 2.
        if (first == null || masters.stream().anyMatch(master -> !first.equals(master))) {
            return -1;
        }
        // Relies on node names being node plus the index, as start sets them.
        return Integer.parseInt(first.substring("node".length()));
    }

    private boolean replicasConnected() {
        // Passes when the list under nodes in the master's status has exactly two entries.
        // master() must already be valid, which formCluster ensures by checking it first in the
        // same condition.
        var status = http.getForObject(url(master(), "/v1/cluster"), Map.class);
        return ((List<?>) status.get("nodes")).size() == 2;
    }

    private static List<String> storedEvents(ConfigurableApplicationContext node) {
        // Each event is written as token:aggregate:sequence, so whole stores compare as lists of
        // strings.
        return node.getBean(SegmentEventStorage.class).getEvents("default", 0, 0)
                   .map(event -> event.getToken() + ":" + event.getEventMessage().aggregateIdentifier() + ":"
                           + event.getEventMessage().aggregateSequenceNumber())
                   .collect(Collectors.toList());
    }

    @AfterEach
    void stop() {
        for (ConfigurableApplicationContext node : nodes) {
            // Closes every node that was started, including one a test closed already.
            if (node != null) node.close();
        }
    }

    @Test
    void nodesElectAMasterThatReplicatesToTheOthers() throws Exception {
        formCluster();
        int master = master();
        // With three nodes, (master + 1) % 3 is never the master.
        int replica = (master + 1) % 3;
        for (int node = 0; node < 3; node++) {
            try (TestClient client = new TestClient(grpcPort(node))) {
                // Each node, master or not, must report the master's gRPC port.
                assertEquals(grpcPort(master), ClusterGrpc.newBlockingStub(client.channel)
                                                          .retrieveClusterInfo(RetrieveClusterInfoRequest.getDefaultInstance())
                                                          .getMaster().getGrpcPort());
            }
        }
        try (TestClient client = new TestClient(grpcPort(master)); TestClient toReplica = new TestClient(grpcPort(replica))) {
            // The three events of this append get tokens 0 to 2 and the next append gets token 3,
            // as the expected list below shows.
            client.append(event("order", 0), event("order", 1), event("other", 0)).get();
            client.append(event("order", 2)).get();
            client.appendSnapshot(event("order", 2).toBuilder().setPayloadType("Snapshot").build());
            // An append sent to a replica is refused with ES-3000.
            assertEquals("ES-3000", errorCode(assertThrows(ExecutionException.class, () -> toReplica.append(event("order", 3)).get())));
        }
        http.postForEntity(url(master, "/v1/applications"), Map.of("name", "billing", "token", "billing-token"), Void.class);

        List<String> events = storedEvents(nodes[master]);
        // Tokens run across aggregates: other:0 takes token 2 between events of order.
        assertEquals(List.of("0:order:0", "1:order:1", "2:other:0", "3:order:2"), events);
        for (int node = 0; node < 3; node++) {
            ConfigurableApplicationContext other = nodes[node];
            // Every node, the master included, must reach the same events, an event safepoint of
            // 4, a snapshot safepoint of 1 after the one snapshot, and the billing application
            // created on the master.
            waitFor(() -> storedEvents(other).equals(events)
                    && other.getBean(SafepointController.class).get(EventType.Event, "default") == 4
                    && other.getBean(SafepointController.class).get(EventType.Snapshot, "default") == 1
                    && other.getBean(ApplicationController.class).getApplications().stream()
                            .map(Application::getName).collect(Collectors.toList()).equals(List.of("billing")));
        }

        // A node's first confirmation leaves the master's stored safepoint at its own value.
        nodes[master].getBean(SafepointController.class)
                     .setRemoteSafepoint(EventType.Event, "default", NodeInfo.newBuilder().setNodeName("node3").build(), 4);
        // SafepointRepository is not imported, so it is resolved in this test's package. node3 is
        // not a member of this cluster.
        assertEquals(4, nodes[master].getBean(SafepointRepository.class).findById("Event/default").get().getToken());

        String deleted = "node" + replica;
        // Deletion through the master is checked on each remaining node at once, with no waiting.
        http.delete(url(master, "/v1/cluster/" + deleted));
        for (int node = 0; node < 3; node++) {
            if (node != replica) {
                // The deleted node itself is left out of the check.
                assertTrue(nodes[node].getBean(ClusterConfiguration.class).getNodes().stream()
                                      .noneMatch(info -> info.getNodeName().equals(deleted)));
            }
        }
    }

    @Test
    void whenTheMasterStopsAnotherTakesOverAndTheOldOneCatchesUp() throws Exception {
        formCluster();
        int oldMaster = master();
        try (TestClient client = new TestClient(grpcPort(oldMaster))) {
            // Two events, tokens 0 and 1, are stored before the master stops.
            client.append(event("order", 0), event("order", 1)).get();
        }
        SafepointController oldSafepoints = nodes[oldMaster].getBean(SafepointController.class);
        nodes[oldMaster].close();
        // Stopping is no loss of the replicas: the old master neither steps down nor rolls back.
        assertEquals(2, oldSafepoints.get(EventType.Event, "default"));

        // Waits until the two remaining nodes agree on a master other than the stopped one;
        // master() skips the closed context.
        waitFor(() -> master() >= 0 && master() != oldMaster);
        int newMaster = master();
        try (TestClient client = new TestClient(grpcPort(newMaster))) {
            // The new master holds both events, so 1 is the highest sequence of order.
            assertEquals(1, client.highest("order"));
            client.append(event("order", 2)).get();
        }

        // Restarting with the same index reuses its ports and storage folder, so the node comes
        // back with its two events.
        start(oldMaster);
        waitFor(() -> master() == newMaster);
        List<String> events = storedEvents(nodes[newMaster]);
        // The two events from the old master plus the one appended to the new master.
        assertEquals(3, events.size());
        waitFor(() -> storedEvents(nodes[oldMaster]).equals(events));
    }

    private static void waitFor(Check check) throws Exception {
        // Example: a check that first holds on the fifth try returns after four sleeps, about 400
        // ms. One that never holds fails after 300 sleeps, about 30 seconds.
        for (int i = 0; i < 300 && !check.holds(); i++) {
            Thread.sleep(100);
        }
        // The check runs once more here, so it must still hold at this moment.
        assertTrue(check.holds());
    }

    private interface Check {
        /**
         * May throw, so that checks can make REST calls or read storage.
         */
        boolean holds() throws Exception;
    }
}

/*
 * Tests the cluster controller's election and quorum rules against mocked collaborators. Only the
 * configuration and the transaction manager are stubbed. Unstubbed Mockito methods answer null or
 * zero, so in the first test no master is known, and in the second the local sequence number is
 * zero.
 */
package io.obrelia.eventstore.grpc.cluster;

import io.obrelia.eventstore.SslConfiguration;
import io.obrelia.eventstore.application.ApplicationController;
import io.obrelia.eventstore.event.DistributedTransactionManager;
import io.obrelia.eventstore.grpc.internal.DataSynchronizerMaster;
import io.obrelia.eventstore.grpc.internal.DataSynchronizerReplica;
import io.obrelia.eventstore.grpc.internal.NodeInfo;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/**
 * The election rules.
 */
class ClusterControllerTest {

    private final ClusterConfiguration configuration = mock(ClusterConfiguration.class);
    private final DistributedTransactionManager distributedTransactionManager = mock(DistributedTransactionManager.class);
    private final ClusterController controller = new ClusterController(configuration, mock(SslConfiguration.class),
            mock(DataSynchronizerReplica.class), mock(DataSynchronizerMaster.class), mock(ApplicationController.class),
            distributedTransactionManager);

    /**
     * The name doubles as the host name; sequence and activeSince are the fields the vote
     * compares.
     */
    private static NodeInfo node(String name, long sequence, long activeSince) {
        return NodeInfo.newBuilder().setNodeName(name).setHostName(name).setSequence(sequence).setActiveSince(activeSince).build();
    }

    @Test
    void theVoteGoesToMoreEventsThenToTheLongerActive() {
        // The local node has been active since 1000, with sequence number 10 in the default
        // context.
        when(configuration.getMe()).thenReturn(node("me", 10, 1000));
        when(distributedTransactionManager.getSequenceNumber("default")).thenReturn(10L);

        // More events wins even when active later, and fewer events loses even when active much
        // earlier; on equal events the earlier activeSince wins, 999 against 1000.
        assertTrue(controller.isPossibleLeader(node("ahead", 11, 5000)));
        assertFalse(controller.isPossibleLeader(node("behind", 9, 1)));
        assertTrue(controller.isPossibleLeader(node("older", 10, 999)));
        assertFalse(controller.isPossibleLeader(node("younger", 10, 1001)));
    }

    @Test
    void noVoteWhileAMasterIsKnown() {
        when(configuration.getMaster()).thenReturn(node("master", 10, 1000));
        when(configuration.getMe()).thenReturn(node("me", 0, 1000));

        // While a master is known, even a candidate that is ahead gets no vote.
        assertFalse(controller.isPossibleLeader(node("ahead", 11, 5000)));
    }

    @Test
    void aStrictMajorityOfVotesIsNeeded() {
        // Three nodes need two votes and four need three; a single node with its one vote is still
        // refused a change.
        when(configuration.getNumberOfNodes()).thenReturn(3);
        assertEquals(2, controller.getQuorum());
        assertFalse(controller.hasQuorumToChange(1));
        assertTrue(controller.hasQuorumToChange(2));

        when(configuration.getNumberOfNodes()).thenReturn(4);
        assertFalse(controller.hasQuorumToChange(2));
        assertTrue(controller.hasQuorumToChange(3));

        when(configuration.getNumberOfNodes()).thenReturn(1);
        assertFalse(controller.hasQuorumToChange(1));
    }
}

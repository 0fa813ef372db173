/*
 * Immutable snapshot built by ClusterController.status: whether this node is master plus its
 * pending transaction and snapshot counts, taken from the transaction manager on a master and the
 * replica synchronizer otherwise.
 */
package io.obrelia.eventstore.grpc.cluster;

public class ClusterStatus {
    private final boolean master;
    private final int waitingTransactions;
    private final int waitingSnapshots;
    public ClusterStatus(boolean master, int waitingTransactions, int waitingSnapshots) {
        this.master = master;
        this.waitingTransactions = waitingTransactions;
        this.waitingSnapshots = waitingSnapshots;
    }

    public boolean isMaster() {
        return master;
    }

    public int getWaitingTransactions() {
        return waitingTransactions;
    }

    public int getWaitingSnapshots() {
        return waitingSnapshots;
    }
}

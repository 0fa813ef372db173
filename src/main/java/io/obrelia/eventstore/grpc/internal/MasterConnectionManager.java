/*
 * Tracks, on the master, the connected replicas by node name, each with up to three streams:
 * transactions, snapshots and safepoints. The first register call for a node creates its entry and
 * fires onConnect, and messageReceived refreshes its last-message time. While registered as
 * master, a task drops every node silent longer than replicaTimeout through lostConnection, which
 * closes its streams and fires onDisconnect. unregisterAsMaster stops the task and closes all
 * connections without firing onDisconnect.
 */
package io.obrelia.eventstore.grpc.internal;

import io.grpc.stub.StreamObserver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * On the master: the streams each replica holds open. A replica is connected from its first stream
 * on, and lost when one of its streams fails or when it has sent nothing for longer than the
 * replica timeout.
 */
@Component
public class MasterConnectionManager {

    private final Logger log = LoggerFactory.getLogger(MasterConnectionManager.class);
    /**
     * Keyed by node name, so a replica that registers again under the same name reuses its entry
     * and its stream slots are overwritten.
     */
    private final Map<String, Connections> connections = new ConcurrentHashMap<>();
    private final ScheduledExecutorService livenessChecker = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> livenessTask;
    /**
     * Volatile, so a callback replaced by a setter or by stopping is seen on the liveness thread
     * and the gRPC threads; the default does nothing.
     */
    private volatile Consumer<NodeInfo> onConnect = node -> {
    };
    private volatile Consumer<NodeInfo> onDisconnect = node -> {
    };

    /**
     * Milliseconds, default 5000, compared with lastMessage in checkLiveness.
     */
    @Value("${obrelia.eventstore.cluster.replicaTimeout:5000}")
    private long replicaTimeout;

    /**
     * A second call keeps the running task; checks start one second after registration and repeat
     * one second after each check ends.
     */
    public synchronized void registerAsMaster() {
        if (livenessTask == null) {
            livenessTask = livenessChecker.scheduleWithFixedDelay(this::checkLiveness, 1, 1, TimeUnit.SECONDS);
        }
    }

    public synchronized void unregisterAsMaster() {
        if (livenessTask != null) {
            livenessTask.cancel(false);
            livenessTask = null;
        }
        // Connections are closed here without onDisconnect, unlike in lostConnection.
        connections.values().forEach(Connections::close);
        connections.clear();
    }

    @PreDestroy
    public void shutdown() {
        livenessChecker.shutdownNow();
    }

    /**
     * The node is stopping, so the replica streams that are cancelled now are no lost replicas: a
     * master must not step down and roll back storage that is being closed.
     */
    @EventListener(ContextClosedEvent.class)
    public void stopping() {
        onDisconnect = node -> {
        };
    }

    public void setOnConnect(Consumer<NodeInfo> onConnect) {
        this.onConnect = onConnect;
    }

    public void setOnDisconnect(Consumer<NodeInfo> onDisconnect) {
        this.onDisconnect = onDisconnect;
    }

    public void registerTransactionStream(NodeInfo nodeInfo, TransactionStreamController controller) {
        // A newer controller for the same node replaces the old one in its slot; the old one is
        // not closed here.
        connection(nodeInfo).transactionStreamController = controller;
    }

    public void registerSnapshotStream(NodeInfo nodeInfo, TransactionStreamController controller) {
        connection(nodeInfo).snapshotStreamController = controller;
    }

    public void registerSafepointStream(NodeInfo nodeInfo, StreamObserver<SafepointMessage> safepointStream) {
        connection(nodeInfo).safepointStream = safepointStream;
    }

    public void messageReceived(NodeInfo nodeInfo) {
        // A node without an entry, e.g. already dropped as lost, is ignored: sending alone does
        // not register it again.
        Connections connection = connections.get(nodeInfo.getNodeName());
        if (connection != null) {
            connection.lastMessage = System.currentTimeMillis();
        }
    }

    public void lostConnection(NodeInfo nodeInfo) {
        if (nodeInfo == null) {
            return;
        }
        // remove makes the loss happen once: of two concurrent calls for the same node, only the
        // one that removed the entry closes it and fires onDisconnect.
        Connections connection = connections.remove(nodeInfo.getNodeName());
        if (connection != null) {
            log.info("Lost connection to replica {}", nodeInfo.getNodeName());
            connection.close();
            // onDisconnect gets the NodeInfo stored when the entry was created, not the argument.
            onDisconnect.accept(connection.nodeInfo);
        }
    }

    public Stream<Connections> getTransactionStreams() {
        // Only nodes that registered a transaction stream; a node with only a snapshot stream is
        // left out.
        return connections.values().stream().filter(connection -> connection.transactionStreamController != null);
    }

    public Stream<Connections> getSnapshotStreams() {
        return connections.values().stream().filter(connection -> connection.snapshotStreamController != null);
    }

    private Connections connection(NodeInfo nodeInfo) {
        // A Connections is built on every call but kept only when the name is new; putIfAbsent
        // decides atomically, so onConnect fires once per entry even under concurrent
        // registration.
        Connections created = new Connections(nodeInfo);
        Connections connection = connections.putIfAbsent(nodeInfo.getNodeName(), created);
        if (connection == null) {
            onConnect.accept(nodeInfo);
            return created;
        }
        return connection;
    }

    private void checkLiveness() {
        // With replicaTimeout 5000 and the clock at 20000, a node last heard at 14999 is lost and
        // one at 15000 is kept.
        long silentSince = System.currentTimeMillis() - replicaTimeout;
        connections.values().stream()
                   .filter(connection -> connection.lastMessage < silentSince)
                   .forEach(connection -> lostConnection(connection.nodeInfo));
    }

    public static class Connections {
        private final NodeInfo nodeInfo;
        private volatile TransactionStreamController transactionStreamController;
        private volatile TransactionStreamController snapshotStreamController;
        private volatile StreamObserver<SafepointMessage> safepointStream;
        /**
         * Starts at creation, so a node that never sends still gets the full timeout.
         */
        private volatile long lastMessage = System.currentTimeMillis();

        Connections(NodeInfo nodeInfo) {
            this.nodeInfo = nodeInfo;
        }

        public NodeInfo getNodeInfo() {
            return nodeInfo;
        }

        public TransactionStreamController getTransactionStreamController() {
            return transactionStreamController;
        }

        public TransactionStreamController getSnapshotStreamController() {
            return snapshotStreamController;
        }

        private void close() {
            if (transactionStreamController != null) transactionStreamController.close();
            if (snapshotStreamController != null) snapshotStreamController.close();
            if (safepointStream != null) {
                // Locking the observer keeps onCompleted from running at the same time as any
                // other sender that locks the same observer, since a gRPC StreamObserver is not
                // thread-safe.
                synchronized (safepointStream) {
                    try {
                        safepointStream.onCompleted();
                    } catch (RuntimeException ignored) {
                        // already closed
                    }
                }
            }
        }
    }
}

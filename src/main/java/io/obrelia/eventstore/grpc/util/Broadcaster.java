/*
 * Fans one request out to a list of nodes and blocks the caller until each node has ended its
 * answer stream, failed, or the timeout runs out. The constructor copies the node collection, so
 * later changes to the caller's collection do not change who is asked. For each node the send
 * callback gets a new observer. Every response message goes to onResponse. The end of a stream, an
 * error, or an exception thrown by send itself counts that node down on one latch shared by the
 * whole call.
 */
package io.obrelia.eventstore.grpc.util;

import io.obrelia.eventstore.grpc.internal.NodeInfo;
import io.grpc.stub.StreamObserver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends one request to each node and waits until every node has answered or the timeout has
 * passed. A node that fails stops no other.
 */
public class Broadcaster<T> {

    private final Logger log = LoggerFactory.getLogger(Broadcaster.class);
    private final List<NodeInfo> nodes;
    private final BiConsumer<NodeInfo, StreamObserver<T>> send;
    private final Consumer<T> onResponse;

    public Broadcaster(Collection<NodeInfo> nodes, BiConsumer<NodeInfo, StreamObserver<T>> send, Consumer<T> onResponse) {
        this.nodes = new ArrayList<>(nodes);
        this.send = send;
        this.onResponse = onResponse;
    }

    public void broadcast(TimeUnit timeUnit, long timeout) {
        // One count per node. With no nodes the latch starts at zero and await returns at once.
        CountDownLatch answered = new CountDownLatch(nodes.size());
        for (NodeInfo node : nodes) {
            try {
                send.accept(node, new StreamObserver<T>() {
                    @Override
                    public void onNext(T response) {
                        // Each message is handed on as it arrives and does not count the node
                        // down; a node is done only at onCompleted or onError.
                        onResponse.accept(response);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        log.debug("No answer from {}: {}", node.getNodeName(), throwable.getMessage());
                        answered.countDown();
                    }

                    @Override
                    public void onCompleted() {
                        answered.countDown();
                    }
                });
            } catch (RuntimeException ex) {
                log.debug("Sending to {} failed: {}", node.getNodeName(), ex.getMessage());
                // Counting down here keeps a node whose send throws from holding the caller until
                // the timeout.
                answered.countDown();
            }
        }
        try {
            // The boolean from await is ignored, so the caller cannot tell a timeout from a full
            // set of answers. Answers that arrive later still reach onResponse through their
            // observers.
            answered.await(timeout, timeUnit);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see it; broadcast then returns
            // without waiting further.
            Thread.currentThread().interrupt();
        }
    }
}

/*
 * Tracks, per context and stream type, the highest token each node has reached, with this node's
 * own value under ME, and saves this node's values through SafepointRepository. put never lowers a
 * value, and init reloads saved rows as ME values at startup. Each synchronize call computes a
 * median over all nodes per context, pushes it to every registered listener stream, then saves the
 * ME values. Remote progress enters through setRemoteSafepoint and counts toward the median until
 * nodeDeleted or clear removes it.
 */
package io.obrelia.eventstore.event;

import io.obrelia.eventstore.cluster.SafepointRepository;
import io.obrelia.eventstore.cluster.jpa.Safepoint;
import io.obrelia.eventstore.grpc.internal.NodeInfo;
import io.obrelia.eventstore.grpc.internal.RegisterSafepointListenerRequest;
import io.obrelia.eventstore.grpc.internal.SafepointMessage;
import io.grpc.stub.StreamObserver;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SafepointController {

    /**
     * Key under which this node's own safepoint is held in every per-context map.
     */
    public static final String ME = "ME";
    private final Logger log = LoggerFactory.getLogger(SafepointController.class);

    /**
     * Maps context to node to highest token reached; the sorted maps give persist and
     * sendSafepoints a stable context order.
     */
    private final Map<String, Map<String,AtomicLong>> eventSafepoints = new ConcurrentSkipListMap<>();
    private final Map<String, Map<String,AtomicLong> > snapshotSafepoints = new ConcurrentSkipListMap<>();
    private final SafepointRepository safepointRepository;
    /**
     * Open listener streams, one per requesting node; entries are replaced on re-registration and
     * dropped when a send fails.
     */
    private final Map<NodeInfo, StreamObserver<SafepointMessage>> activeSafepointConnections = new ConcurrentHashMap<>();

    public SafepointController(SafepointRepository safepointRepository) {
        this.safepointRepository = safepointRepository;
    }

    @PostConstruct
    public void init() {
        // Each persisted row becomes the ME entry of a new map, replacing any map already held for
        // that context.
        safepointRepository.findAll().forEach(this::initSafepoint);
    }

    private void initSafepoint(Safepoint safepoint) {
        if( safepoint.isEvent()) {
            eventSafepoints.put(safepoint.getContext(), initContext(ME, safepoint.getToken()));
        } else {
            snapshotSafepoints.put(safepoint.getContext(), initContext(ME, safepoint.getToken()));
        }
    }

    public void store(EventType eventType, String context, long token) {
        // Saves the given token as is, then updates memory, where put keeps the larger of old and
        // new.
        save(new Safepoint(eventType.name(), context, token));
        put(eventType, context, token);
    }

    /**
     * Replicas confirm on their own threads, so saves of the same row are made one at a time: two
     * at once would both try to insert it.
     */
    private synchronized void save(Safepoint safepoint) {
        safepointRepository.save(safepoint);
    }

    public void put(EventType eventType, String context, long token) {
        put(eventType, context, ME, token);
    }

    public long put(EventType eventType, String context, String node, long token) {
        Map<String, AtomicLong> safepointMap = null;
        switch(eventType) {
            case Event:
                // A new context map starts with the given node at 0, which the computeIfAbsent
                // below then finds.
                safepointMap = eventSafepoints.computeIfAbsent(context, k -> initContext(node, 0));
                break;
            case Snapshot:
                safepointMap = snapshotSafepoints.computeIfAbsent(context, k -> initContext(node, 0));
                break;
        }

        // Raises the node's value to the larger of current and token and returns the previous
        // value: at 50, put 40 leaves 50 and returns 50, while put 70 stores 70 and returns 50.
        return safepointMap.computeIfAbsent(node, key -> new AtomicLong(0)).getAndUpdate(current -> Math.max(current, token));
    }

    private Map<String, AtomicLong> initContext(String key, long value) {
        Map<String, AtomicLong> safepointMap = new ConcurrentSkipListMap<>();
        safepointMap.put(key, new AtomicLong(value));
        return safepointMap;
    }

    public long get(EventType eventType, String context) {
        Map<String, AtomicLong> safepointMap = null;
        switch(eventType) {
            case Event: safepointMap = eventSafepoints.get(context);
                break;
            case Snapshot: safepointMap = snapshotSafepoints.get(context);
                break;
        }
        // Falls back to 0 when the context or this node's entry is unknown.
        if( safepointMap != null) {
            AtomicLong atomicLong = safepointMap.get(ME);
            if (atomicLong != null) return atomicLong.get();
        }
        return 0;
    }


    public void synchronize(int clusterSize) {
        log.debug("Synchronize - clusterSize = {}", clusterSize);

        // Sending and persisting are guarded separately, so a failed send still lets the save run,
        // and neither failure escapes to the scheduled caller.
        try {
            sendSafepoints(clusterSize);
        } catch(Throwable t) {
            log.info("Failed to send safepoint - {}", t.getMessage());
        }

        try {
            persist();
        } catch(Throwable t) {
            log.info("Failed to persist safepoint - {}", t.getMessage());
        }
    }

    private void persist() {
        eventSafepoints.forEach((key, value) -> {
            AtomicLong safepoint = value.get(ME);
            if( safepoint != null) {
                save(new Safepoint(EventType.Event.name(), key, safepoint.get()));
            }
        });
        snapshotSafepoints.forEach((key, value) -> {
            AtomicLong safepoint = value.get(ME);
            if( safepoint != null) {
                save(new Safepoint(EventType.Snapshot.name(), key, safepoint.get()));
            }
        });
    }

    private void sendSafepoints(int clusterSize) {
        eventSafepoints.forEach((key, value) -> determineAndSendMedian(clusterSize, key, value, EventType.Event));
        snapshotSafepoints.forEach((key, value) -> determineAndSendMedian(clusterSize, key, value, EventType.Snapshot));
    }

    private void determineAndSendMedian(int clusterSize, String key, Map<String, AtomicLong> value, EventType eventType) {
        // Sorts every node's value ascending and pads with leading zeros up to clusterSize, so
        // missing or deleted nodes count as 0. For clusterSize 3 with values 80 and 100, the list
        // is 0, 80, 100 and index 1 sends 80. For clusterSize 5 with 10, 20 and 30, it is 0, 0,
        // 10, 20, 30 and sends 10.
        List<Long> safepoints = value.values().stream().map(AtomicLong::get).sorted().collect(Collectors.toList());
        IntStream.range(safepoints.size(), clusterSize).forEach(i -> safepoints.add(0, 0L));
        // When the list holds exactly clusterSize values, the one at index clusterSize/2 has been
        // reached by at least clusterSize minus clusterSize/2 entries.
        int quorum = clusterSize / 2;
        Long median = safepoints.get(quorum);
        sendSafepoint(eventType, key, median);
    }

    private void sendSafepoint(EventType eventType, String context, long token) {
        SafepointMessage commitMessage = SafepointMessage.newBuilder()
                .setContext(context)
                .setToken(token)
                .setType(eventType.name()).build();

        Iterator<Map.Entry<NodeInfo, StreamObserver<SafepointMessage>>> entryIterator = activeSafepointConnections
                .entrySet().iterator();
        while (entryIterator.hasNext()) {
            Map.Entry<NodeInfo, StreamObserver<SafepointMessage>> entry = entryIterator.next();
            try {
                // Each stream is locked while sending, since gRPC StreamObserver calls must not
                // run concurrently on one stream.
                synchronized (entry.getValue()) {
                    entry.getValue().onNext(commitMessage);
                    log.debug("Sent safepoint to {} - {}", entry.getKey().getNodeName(), token);
                }
            } catch (Throwable ex) {
                log.warn("Failed to send safepoint to {}:{} - {}", entry.getKey().getInternalHostName(),
                        entry.getKey().getGrpcInternalPort(),
                        ex.getMessage());
                // A stream that fails once is dropped; the node must register again to get
                // safepoints.
                entryIterator.remove();
            }
        }
    }

    public void registerSafepointListener(
            RegisterSafepointListenerRequest request, StreamObserver<SafepointMessage> responseObserver) {
        try {
            // A node re-registering replaces its old stream, which is completed first; errors
            // while closing it are ignored.
            StreamObserver<SafepointMessage> oldResponseObserver = activeSafepointConnections
                    .remove(request.getRequester());
            if (oldResponseObserver != null) {
                oldResponseObserver.onCompleted();
            }
        } catch (Exception ignored) {
        }
        activeSafepointConnections.put(request.getRequester(), responseObserver);
    }

    public void setRemoteSafepoint(EventType eventType, String context, NodeInfo nodeInfo, long trackingToken) {
         put(eventType, context, nodeInfo.getNodeName(), trackingToken);
         // The row holds this node's own safepoint, which init loads back as ME.
         save( new Safepoint(eventType.name(), context, get(eventType, context)));
    }

    public void clear() {
        // Streams are dropped without being completed.
        activeSafepointConnections.clear();
        snapshotSafepoints.clear();
        eventSafepoints.clear();
    }

    public void nodeDeleted(String nodeName) {
        // Removing a node's entries makes the median pad with 0 for it instead of using its last
        // token.
        eventSafepoints.forEach((key, value) -> value.remove(nodeName));
        snapshotSafepoints.forEach((key, value) -> value.remove(nodeName));
    }

    public void removeListeners(String nodeName) {
        // Completes matching streams but leaves them in the map.
        activeSafepointConnections.forEach((key, value) -> {
            if( nodeName.equals(key.getNodeName())) {
                try {
                    value.onCompleted();
                } catch(Exception ignored) {
                }
            }
        });
    }
}

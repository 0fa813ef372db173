/*
 * Holds this node's identity and the cluster membership view. After Spring injects the properties,
 * init derives the host names and HTTP port and builds the local NodeInfo with role CANDIDATE. It
 * then either makes this node master when clustering is off or loads known peers from the
 * repository. Peers live in a concurrent map keyed by node name that leaves this node out, and
 * nodeConnected and deleteNode change the map and the repository together. The local node and the
 * current master are volatile fields that are reassigned, and every identity comparison goes by
 * node name only.
 */
package io.obrelia.eventstore.grpc.cluster;

import io.obrelia.eventstore.GrpcConfiguration;
import io.obrelia.eventstore.cluster.ClusterNodeRepository;
import io.obrelia.eventstore.cluster.jpa.ClusterNode;
import io.obrelia.eventstore.grpc.internal.NodeInfo;
import io.obrelia.eventstore.grpc.internal.Role;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class ClusterConfiguration {

    private final Logger log = LoggerFactory.getLogger(ClusterConfiguration.class);

    private final GrpcConfiguration grpcConfiguration;

    private final Environment environment;
    private final ClusterNodeRepository clusterNodeRepository;
    /**
     * Peers keyed by node name; this node is left out, which is why getNumberOfNodes adds one.
     */
    private final ConcurrentMap<String, NodeInfo> nodes = new ConcurrentHashMap<>();

    @Value("${obrelia.eventstore.cluster.enabled:true}")
    boolean clustered;

    @Value("${obrelia.eventstore.hostName:#{null}}")
    String hostname;

    @Value("${obrelia.eventstore.domain:#{null}}")
    String domain;

    @Value("${obrelia.eventstore.cluster.nodeName:#{null}}")
    String name;

    @Value("${obrelia.eventstore.cluster.internalHostName:#{null}}")
    String internalHostname;

    @Value("${obrelia.eventstore.cluster.internalDomain:#{null}}")
    String internalDomain;

    @Value("${obrelia.eventstore.cluster.internalPort:8223}")
    Integer eventStoreInternalPort;

    @Value("${obrelia.eventstore.cluster.internalToken:#{null}}")
    String internalToken;

    @Value("${obrelia.eventstore.cluster.leaderElectionWait:1000}")
    private long leaderElectionWait;

    @Value("${obrelia.eventstore.cluster.leaderElectionTimeout:1000}")
    private long leaderElectionTimeout;

    @Value("${obrelia.eventstore.cluster.notificationTimeout:1000}")
    private long notificationTimeout;

    @Value("${obrelia.eventstore.cluster.startSyncDelay:500}")
    private long startSyncDelay;

    /**
     * Rebuilt through the builder and reassigned on every change rather than mutated, so readers
     * see a whole value through the volatile reference.
     */
    private volatile NodeInfo me;

    /**
     * Null until updateMaster sets a leader, except when clustering is off, where init points it
     * at this node.
     */
    private volatile NodeInfo masterNode;

    public ClusterConfiguration(GrpcConfiguration grpcConfiguration, Environment environment, ClusterNodeRepository clusterNodeRepository) {
        this.clusterNodeRepository = clusterNodeRepository;
        this.grpcConfiguration = grpcConfiguration;
        this.environment = environment;
    }

    @PostConstruct
    public void init() {
        // Falls back to the local machine name; if that lookup fails, hostname stays null.
        if (hostname == null ) {
            try {
                hostname = InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        }

        // The internal name is derived before the public domain is appended to hostname, so it
        // carries only one suffix: hostname node1 with internalDomain int and domain corp gives
        // internalHostname node1.int and hostname node1.corp. Without internalDomain,
        // internalHostname also becomes node1.corp.
        if( internalHostname == null ) {
            internalHostname = hostname;
            if( internalDomain != null ) {
                internalHostname += "." + internalDomain;
            } else if (domain != null) {
                internalHostname += "." + domain;
            }
        }

        // A hostname that could not be derived stays null, so the assertion below refuses it.
        if( domain != null && hostname != null) {
            hostname += "." + domain;
        }
        Assert.hasText(hostname, "Hostname not set and cannot be derived");

        // server.port wins, then internal.server.port, then 8080; a non-numeric value makes
        // Integer.valueOf throw NumberFormatException and stops init.
        String port = environment.getProperty("server.port", environment.getProperty("internal.server.port", "8080"));
        int httpPort = Integer.valueOf(port);
        // The node name defaults to the hostname with its domain, and this name is the key for the
        // peer map and every identity comparison.
        if( name == null) {
            name = hostname;
        }
        me = NodeInfo.newBuilder().setHostName(hostname)
                .setInternalHostName(internalHostname)
                .setGrpcPort(grpcConfiguration.getEventStorePort())
                .setGrpcInternalPort(getEventStoreInternalPort())
                .setHttpPort(httpPort)
                .setNodeName(name)
                .setRole(Role.CANDIDATE)
                .setActiveSince(System.currentTimeMillis())
                .build();
        // Without clustering this node is its own master and no peers are loaded.
        if (!clustered) {
            masterNode = me;
            return;
        }
        loadFromDatabase();
    }

    public int getNumberOfNodes() {
        // Adds one for this node, which is not stored in nodes.
        return nodes.size() + 1;
    }

    private void loadFromDatabase() {
        clusterNodeRepository.findAll().forEach(clusterNode -> {
            try {
                NodeInfo node = NodeInfo.newBuilder().setHostName(clusterNode.getHostName())
                        .setInternalHostName(clusterNode.getInternalHostName())
                        .setGrpcPort(clusterNode.getGrpcPort())
                        .setGrpcInternalPort(clusterNode.getGrpcInternalPort())
                        .setRole(Role.CANDIDATE)
                        .setNodeName(clusterNode.getName())
                        .setHttpPort(clusterNode.getHttpPort())
                        .build();
                // Locking on nodes keeps this check-then-put from interleaving with nodeConnected;
                // rows already present or naming this node are skipped.
                synchronized (nodes) {
                    if( ! nodes.containsKey(clusterNode.getName()) && !isMe(node)) {
                        nodes.put(clusterNode.getName(), node);
                    }
                }
            } catch( Exception  ex) {
                // A row that fails is logged and skipped, so the remaining rows still load.
                log.info("Failed to load from database: {}:{} - {}", clusterNode.getInternalHostName(), clusterNode.getGrpcInternalPort(), ex.getMessage());
            }
        });
    }

    Collection<NodeInfo> nodeConnected(NodeInfo nodeInfo) {
        // Only candidates are recorded; a node with any other role just gets the current peer view
        // back.
        if (Role.CANDIDATE.equals(nodeInfo.getRole())) {
            String key = nodeInfo.getNodeName();
            synchronized (nodes) {
                if(!isMe(nodeInfo)) {
                    // Stored with the master flag cleared and written to the repository so a later
                    // start finds it in loadFromDatabase; an existing entry with the same name is
                    // overwritten.
                    nodes.put(key, NodeInfo.newBuilder(nodeInfo).setMaster(false).build());
                    clusterNodeRepository.save(new ClusterNode(key, nodeInfo.getHostName(), nodeInfo.getInternalHostName(), nodeInfo.getGrpcPort(), nodeInfo.getGrpcInternalPort(), nodeInfo.getHttpPort()));
                }
            }
        }
        // Returns the map's live values view, so later changes to nodes show through it.
        return nodes.values();
    }

    public boolean isMe(NodeInfo nodeInfo) {
        return equals(nodeInfo, me);
    }

    public NodeInfo getMe() {
        return me;
    }

    public Collection<NodeInfo> getNodes() {
        return nodes.values();
    }

    void updateMaster(NodeInfo masterNode) {
        this.masterNode = masterNode;
        // This node's master flag follows whether the new master has its node name; passing null
        // clears the flag.
        if( masterNode != null && isMe(masterNode)) {
            me = NodeInfo.newBuilder(me).setMaster(true).build();
        } else {
            me = NodeInfo.newBuilder(me).setMaster(false).build();
        }
    }

    public NodeInfo getMaster() {
        return masterNode;
    }

    public boolean isMaster(NodeInfo master) {
        return equals(masterNode,master);
    }

    public boolean isClustered() {
        return clustered;
    }

    public boolean isReplica() {
        // Also true while no master is known, because equals returns false when either side is
        // null.
        return !equals(me, masterNode);
    }

    private boolean equals(NodeInfo node1, NodeInfo node2) {
        // Only node names are compared; host, ports, role and sequence are ignored.
        return node1 != null && node2 != null && node1.getNodeName().equals(node2.getNodeName());
    }

    public void updateSequenceForMe(long sequenceNumber) {
        // Rebuilds this node's info with the new sequence number and keeps its other fields.
        me = NodeInfo.newBuilder(me).setSequence(sequenceNumber).build();
    }

    public Integer getEventStoreInternalPort() {
        return eventStoreInternalPort;
    }

    public String getInternalToken() { return internalToken;}

    public NodeInfo deleteNode(String name) {
        // The repository row is deleted only when the name was in the map; otherwise null is
        // returned and the repository is left alone.
        NodeInfo nodeInfo = nodes.remove(name);
        if( nodeInfo != null) {
            clusterNodeRepository.deleteById(name);
            return nodeInfo;
        }
        return null;
    }

    public boolean isMaster() {
        return isMaster(me);
    }

    public long getLeaderElectionWait() {
        return leaderElectionWait;
    }

    public long getLeaderElectionTimeout() {
        return leaderElectionTimeout;
    }

    public long getNotificationTimeout() {
        return notificationTimeout;
    }

    public long getStartSyncDelay() {
        return startSyncDelay;
    }
}

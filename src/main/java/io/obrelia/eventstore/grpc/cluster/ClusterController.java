/*
 * Coordinates this node's membership in a cluster of event store nodes: on startup it announces
 * itself to every configured node over gRPC, adopts any master reported back, and otherwise runs a
 * randomized leader election. The resulting role is pushed into the distributed transaction
 * manager and the data synchronizers: a master registers with both and broadcasts application
 * changes, while a replica unregisters and, after a delay, pulls data and applications from the
 * master. Shared cluster state lives in ClusterConfiguration, which every path reads and updates,
 * and connectedNodes tracks replicas attached while this node is master. Losing the master or the
 * quorum clears the master and schedules a new election, and quorum and cluster size are pushed
 * again whenever membership changes.
 */
package io.obrelia.eventstore.grpc.cluster;

import io.obrelia.eventstore.SslConfiguration;
import io.obrelia.eventstore.application.ApplicationController;
import io.obrelia.eventstore.application.jpa.Application;
import io.obrelia.eventstore.event.ContextManager;
import io.obrelia.eventstore.event.DistributedTransactionManager;
import io.obrelia.eventstore.grpc.internal.Action;
import io.obrelia.eventstore.grpc.internal.ClusterManagerGrpc;
import io.obrelia.eventstore.grpc.internal.Confirmation;
import io.obrelia.eventstore.grpc.internal.DataSynchronizerMaster;
import io.obrelia.eventstore.grpc.internal.DataSynchronizerReplica;
import io.obrelia.eventstore.grpc.internal.GetApplicationsRequest;
import io.obrelia.eventstore.grpc.internal.NodeInfo;
import io.obrelia.eventstore.grpc.util.Broadcaster;
import io.obrelia.eventstore.grpc.util.ProtoConverter;
import io.grpc.ManagedChannel;
import io.grpc.stub.StreamObserver;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Controller;

@Controller
@DependsOn("contextManager")
public class ClusterController  {

    private final Logger log = LoggerFactory.getLogger(ClusterController.class);

    /**
     * One thread runs elections and delayed master synchronization, so these tasks never overlap
     * each other.
     */
    private final ScheduledExecutorService sync = Executors.newScheduledThreadPool(1);

    private final ClusterConfiguration clusterConfiguration;
    private final SslConfiguration sslConfiguration;
    private final DataSynchronizerReplica dataSynchronizerReplica;
    private final DataSynchronizerMaster dataSynchronizerMaster;
    /**
     * Stays null in standalone mode because only the clustered branch of init creates it, so every
     * method that opens a stub needs clustered mode.
     */
    private ChannelManager channelManager;
    private final ApplicationController applicationController;
    private final InternalTokenAddingInterceptor internalTokenAddingInterceptor;
    private final DistributedTransactionManager distributedTransactionManager;

    /**
     * Replicas attached to this node while it is master, keyed by node name, so a reconnect under
     * the same name replaces the entry; hasQuorum counts it.
     */
    private final Map<String, NodeInfo> connectedNodes = new ConcurrentHashMap<>();

    public ClusterController(ClusterConfiguration clusterConfiguration,
                             SslConfiguration sslConfiguration,
                             DataSynchronizerReplica dataSynchronizerReplica,
                             DataSynchronizerMaster dataSynchronizerMaster,
                             ApplicationController applicationController,
                             DistributedTransactionManager distributedTransactionManager) {
        this.clusterConfiguration = clusterConfiguration;
        this.sslConfiguration = sslConfiguration;
        this.dataSynchronizerReplica = dataSynchronizerReplica;
        this.dataSynchronizerMaster = dataSynchronizerMaster;
        this.applicationController = applicationController;
        this.internalTokenAddingInterceptor = new InternalTokenAddingInterceptor(clusterConfiguration.getInternalToken());
        this.distributedTransactionManager = distributedTransactionManager;
    }

    @PostConstruct
    public void init() throws Exception {
        // Standalone mode makes this node master of the default context at once and skips
        // channels, callbacks, join and election.
        if( ! clusterConfiguration.isClustered()) {
            distributedTransactionManager.registerAsMaster(ContextManager.DEFAULT);
            return;
        }

        channelManager = new ChannelManager(sslConfiguration);
        // Callbacks are wired before the join broadcast so replicas that connect while it runs are
        // already tracked.
        dataSynchronizerMaster.setOnDisconnect(this::nodeDisconnected);
        dataSynchronizerMaster.setOnConnect(this::nodeConnected);

        new Broadcaster<>(clusterConfiguration.getNodes(), this::sendJoinRequest, this::onJoinResponse).broadcast(TimeUnit.MILLISECONDS,clusterConfiguration.getNotificationTimeout());
        // An election is scheduled only if no join response named a master.
        if( clusterConfiguration.getMaster() == null) {
            scheduleLeaderElection();
        }
        distributedTransactionManager.setQuorum(getQuorum());
        distributedTransactionManager.setClusterSize(clusterConfiguration.getNumberOfNodes());
    }

    /**
     * A stopped node holds no more elections and starts no synchronization.
     */
    @PreDestroy
    public void shutdown() {
        sync.shutdownNow();
    }

    /**
     * Asks one node to accept this node; each NodeInfo it streams back goes to onJoinResponse
     * through the Broadcaster.
     */
    private void sendJoinRequest(NodeInfo nodeInfo, StreamObserver<NodeInfo> nodeInfoStreamObserver) {
        ClusterManagerGrpc.ClusterManagerStub stub = ClusterManagerGrpc.newStub(channelManager.getChannel(nodeInfo))
                .withInterceptors(internalTokenAddingInterceptor);

        stub.join(clusterConfiguration.getMe(), nodeInfoStreamObserver);
    }

    private void onJoinResponse(NodeInfo nodeInfo) {
        log.debug("Received {}:{} master={}",nodeInfo.getHostName(), nodeInfo.getGrpcInternalPort(), nodeInfo.getMaster());
        // Recording the responder can change the node count, so quorum and cluster size are
        // recomputed after it.
        clusterConfiguration.nodeConnected(nodeInfo);
        distributedTransactionManager.setQuorum(getQuorum());
        distributedTransactionManager.setClusterSize(clusterConfiguration.getNumberOfNodes());

        if( nodeInfo.getMaster()) {
            setMaster(nodeInfo);
        }
    }

    /**
     * Adopts a master reported by another node; null only clears it, and the same node name again
     * is ignored so synchronization is not restarted.
     */
    public void setMaster(NodeInfo master) {
        NodeInfo currentMaster = getMaster();
        if (master == null) {
            clusterConfiguration.updateMaster(null);
            return;
        }
        if( currentMaster != null && master.getNodeName().equals(currentMaster.getNodeName()))   return;

        clusterConfiguration.updateMaster(master);
        log.info("Master changed to: {}:{}", master.getHostName(), master.getGrpcInternalPort());

        // A replica drops the update and delete listeners that only a master registers, leaves any
        // master role, and starts pulling from the new master after the configured start delay on
        // the scheduler.
        if (clusterConfiguration.isReplica()) {
            applicationController.deregisterListeners();
            distributedTransactionManager.connectedToNewMaster(ContextManager.DEFAULT);
            dataSynchronizerMaster.unregisterAsMaster();
            sync.schedule(this::startSynchronizationWithMaster, clusterConfiguration.getStartSyncDelay(), TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Pushes one application change to every node with a one-second broadcast timeout;
     * confirmations are ignored.
     */
    private void sendApplication(Application app, Action action) {
        new Broadcaster<Confirmation>(clusterConfiguration.getNodes(),
                    (node, streamObserver) -> sendApplicationToNode(node, streamObserver, app, action),
                   confirmation -> {
                   }).broadcast(TimeUnit.SECONDS, 1);
    }

    private void sendApplicationToNode(
            NodeInfo node,
            StreamObserver<Confirmation> confirmationStreamObserver,
            Application app,
            Action action) {

        ClusterManagerGrpc.ClusterManagerStub clusterManagerStub = ClusterManagerGrpc.newStub(channelManager.getChannel(node))
                                                                                .withInterceptors(internalTokenAddingInterceptor);

        // The push is client-streaming: one converted application is sent, then the stream is
        // closed so the node can reply.
        StreamObserver<io.obrelia.eventstore.grpc.internal.Application> requestStream =
                clusterManagerStub.pushApplications(confirmationStreamObserver);
        requestStream.onNext(ProtoConverter.createApplication(app, action));
        requestStream.onCompleted();
    }

    private void scheduleLeaderElection() {
        // Waits between one and two times the configured election wait, e.g. 1000 gives 1000 to
        // 2000 ms, so nodes started together do not all become candidates at the same moment.
        long delay = (long) (clusterConfiguration.getLeaderElectionWait() + Math.random()*clusterConfiguration.getLeaderElectionWait());
        log.debug("Start leader election in {} milliseconds",delay);
        sync.schedule(this::startLeaderElection, delay, TimeUnit.MILLISECONDS);
    }

    private void startLeaderElection() {
        // A master may have been confirmed while this task waited in the scheduler.
        if( clusterConfiguration.getMaster() != null) return;
        log.debug("Start leader election");
        // Starts at one for this node's own vote; any refusal clears the response flag, so every
        // polled node has to agree.
        AtomicInteger votes = new AtomicInteger(1);
        AtomicBoolean response = new AtomicBoolean(true);

        // The own sequence is refreshed first because other nodes compare it against theirs in
        // isPossibleLeader.
        clusterConfiguration.updateSequenceForMe(distributedTransactionManager.getSequenceNumber(ContextManager.DEFAULT));

        new Broadcaster<>(clusterConfiguration.getNodes(),
                this::requestLeader,
                confirmation -> onRequestLeaderResponse(confirmation, votes, response))
                .broadcast(TimeUnit.MILLISECONDS, clusterConfiguration.getLeaderElectionTimeout());

        log.debug("Received {} votes, result = {}",votes.get(), response.get());
        // A master confirmation can arrive while the requests are outstanding; it takes precedence
        // over this round's tally.
        if( clusterConfiguration.getMaster() != null) return;

        // Example with three nodes: two successful replies give votes 3, which meets
        // hasQuorumToChange's threshold of 2, so this node becomes master and registers with both
        // managers before telling the others and listening for application changes.
        if (response.get() && hasQuorumToChange(votes.get())) {
            log.info("I am the Master");
            clusterConfiguration.updateMaster(clusterConfiguration.getMe());
            distributedTransactionManager.registerAsMaster(ContextManager.DEFAULT);
            dataSynchronizerMaster.registerAsMaster();
            sendMasterConfirmationToAllNodes();
            applicationController.registerUpdateListener(application -> sendApplication(application, Action.MERGE));
            applicationController.registerDeleteListener(application -> sendApplication(application, Action.DELETE));
        } else {
            // A failed round, such as a single refusal or too few replies, retries after a fresh
            // random delay.
            scheduleLeaderElection();
        }
    }

    private void onRequestLeaderResponse(
            Confirmation requestLeaderResponse,
            AtomicInteger votes,
            AtomicBoolean response) {
        if (!requestLeaderResponse.getSuccess()) {
            response.set(false);
        }
        // Every reply counts, including refusals, which is why the response flag decides as well.
        votes.incrementAndGet();
    }

    private void requestLeader(
            NodeInfo nodeInfo,
            StreamObserver<Confirmation> requestLeaderResponseStreamObserver) {
        ClusterManagerGrpc.ClusterManagerStub stub = ClusterManagerGrpc.newStub(channelManager.getChannel(nodeInfo))
                .withInterceptors(internalTokenAddingInterceptor);

        stub.requestLeader(clusterConfiguration.getMe(), requestLeaderResponseStreamObserver);
    }

    /**
     * Tells every node who the master is; confirmations are ignored.
     */
    private void sendMasterConfirmationToAllNodes() {
        new Broadcaster<>(clusterConfiguration.getNodes(), this::sendMasterConfirmation,
                o -> {
                }).broadcast(TimeUnit.MILLISECONDS,clusterConfiguration.getNotificationTimeout());
    }

    private void sendMasterConfirmation(NodeInfo nodeInfo,
                                        StreamObserver<Confirmation> confirmationStreamObserver) {
        ClusterManagerGrpc.ClusterManagerStub stub = ClusterManagerGrpc.newStub(channelManager.getChannel(nodeInfo))
                .withInterceptors(internalTokenAddingInterceptor);

        // Sends the currently recorded master, which is not necessarily this node.
        stub.masterConfirmation(clusterConfiguration.getMaster(), confirmationStreamObserver);
    }

    private void startSynchronizationWithMaster() {
        NodeInfo nodeInfo = clusterConfiguration.getMaster();
        log.info("Start synchronization with {}:{}", nodeInfo.getHostName(), nodeInfo.getGrpcInternalPort());
        // masterDisconnected is passed as the loss callback so a broken replication link triggers
        // a new election.
        dataSynchronizerReplica.start(channelManager.getChannel(nodeInfo), clusterConfiguration.getMe(), this::masterDisconnected,
                                     internalTokenAddingInterceptor);

        ClusterManagerGrpc.ClusterManagerStub clusterManagerStub = ClusterManagerGrpc.newStub(channelManager.getChannel(nodeInfo))
                                                                                     .withInterceptors(internalTokenAddingInterceptor);

        // Names of local applications; whatever the master does not send back is deleted locally
        // once the stream completes.
        List<String> knownApplications = applicationController.getApplications().stream().map(Application::getName).collect(Collectors.toList());
        clusterManagerStub.getApplications(GetApplicationsRequest.newBuilder().build(), new StreamObserver<io.obrelia.eventstore.grpc.internal.Application>() {
            @Override
            public void onNext(io.obrelia.eventstore.grpc.internal.Application application) {
                log.debug("Received application: {}", application.getName());
                applicationController.synchronize(ProtoConverter.createJpaApplication(application));
                knownApplications.remove(application.getName());
            }

            @Override
            public void onError(Throwable t) {
                // On error nothing is deleted, as the removal happens only in onCompleted.
                log.warn("Error while synchronizing applications: {}", t.getMessage());
            }

            @Override
            public void onCompleted() {
                knownApplications.forEach(applicationController::delete);
            }
        });
    }

    private void masterDisconnected() {
        // Locking on the shared configuration makes the check and clear atomic, so several
        // disconnect callbacks schedule only one election.
        synchronized (clusterConfiguration) {
            if( clusterConfiguration.getMaster() != null) {
                log.info("Connection to master disconnected...");
                clusterConfiguration.updateMaster(null);
                scheduleLeaderElection();
            }
        }
    }

    /**
     * Called by the master-side synchronizer when a replica attaches.
     */
    private void nodeConnected(NodeInfo nodeInfo) {
        log.info("{}:{} connected", nodeInfo.getInternalHostName(), nodeInfo.getGrpcInternalPort());
        connectedNodes.put(nodeInfo.getNodeName(), nodeInfo);
    }

    private void nodeDisconnected(NodeInfo nodeInfo) {
        log.info("{}:{} disconnected", nodeInfo.getInternalHostName(), nodeInfo.getGrpcInternalPort());
        connectedNodes.remove(nodeInfo.getNodeName());
        // Losing a replica may drop this master below quorum.
        checkMaster();
    }

    /**
     * Steps down when connected replicas plus this node fall below ceil(n/2): it clears the master
     * and the connected set, leaves both master registrations and schedules an election.
     */
    private void checkMaster() {
        if( ! hasQuorum()) {
            log.info("Stepped down as master");
            clusterConfiguration.updateMaster(null);
            log.debug("Master unset");
            connectedNodes.clear();
            log.debug("cleared connected nodes");
            distributedTransactionManager.unregisterAsMaster(ContextManager.DEFAULT);
            log.debug("unregistered as master at distributed transaction manager");
            dataSynchronizerMaster.unregisterAsMaster();
            log.debug("unregistered as master at synchronizer");
            scheduleLeaderElection();
        }
    }

    /**
     * Removes a node from the configuration; only a master broadcasts the removal and then
     * re-checks quorum against the remaining node count.
     */
    public void sendDeleteNode(String nodeName) {
        NodeInfo deletedNode = clusterConfiguration.deleteNode(nodeName);
        if( deletedNode != null && clusterConfiguration.isMaster()) {
            new Broadcaster<Confirmation>(clusterConfiguration.getNodes(),
                    (node, streamObserver) -> sendDeleteNode(node, deletedNode, streamObserver),
                    confirmation -> {}
                    ).broadcast(TimeUnit.MILLISECONDS,clusterConfiguration.getNotificationTimeout());
            checkMaster();
        }
    }

    private void sendDeleteNode(NodeInfo nodeInfo, NodeInfo deletedNode,
                                StreamObserver<Confirmation> confirmationStreamObserver) {
        ClusterManagerGrpc.newStub(channelManager.getChannel(nodeInfo)).withInterceptors(internalTokenAddingInterceptor).deleteNode(deletedNode, confirmationStreamObserver);
    }

    public long getLastToken() {
        return distributedTransactionManager.getSequenceNumber(ContextManager.DEFAULT);
    }

    public boolean hasQuorum() {
        // Counts this node plus connected replicas, e.g. with 5 nodes ceil(2.5) = 3 requires two
        // connected replicas.
        return connectedNodes.size()+1 >= Math.ceil(clusterConfiguration.getNumberOfNodes()/2f);
    }

    public int getQuorum() {
        // Rounds half the node count up: 3 nodes give 2, 4 nodes give 2.
        return (int)Math.ceil(clusterConfiguration.getNumberOfNodes()/2f);
    }

    public boolean hasQuorumToChange(int votes) {
        // Adding 0.1 makes an even count need a strict majority, e.g. 4 nodes give ceil(2.05) = 3
        // while 3 nodes give 2; the votes > 1 check means a node counting only its own vote never
        // wins.
        return votes > 1 && votes >= Math.ceil((clusterConfiguration.getNumberOfNodes()+.1)/ 2.0);
    }

    public Collection<NodeInfo> getNodes() {
        return clusterConfiguration.getNodes();
    }

    public NodeInfo getMe() {
        return clusterConfiguration.getMe();
    }

    public NodeInfo getMaster() {
        return clusterConfiguration.getMaster();
    }

    public Collection<NodeInfo> getConnectedNodes() {
        return connectedNodes.values();
    }

    /**
     * Handles an incoming join: records the requester, recomputes quorum and size, and returns the
     * known nodes for the reply.
     */
    public Collection<NodeInfo> receiveNodeInfo(NodeInfo request) {
        Collection<NodeInfo> nodes = clusterConfiguration.nodeConnected(request);
        distributedTransactionManager.setQuorum(getQuorum());
        distributedTransactionManager.setClusterSize(clusterConfiguration.getNumberOfNodes());
        return nodes;
    }

    /**
     * Votes for a candidate only when no master is known; a sitting master also sends the
     * candidate a master confirmation so it learns who leads.
     */
    public boolean isPossibleLeader(NodeInfo candidate) {
        if( getMaster() != null) {
            if( clusterConfiguration.isMaster()) {
                sendMasterConfirmation(candidate, new StreamObserver<Confirmation>() {
                    @Override
                    public void onNext(Confirmation confirmation) {

                    }

                    @Override
                    public void onError(Throwable throwable) {

                    }

                    @Override
                    public void onCompleted() {

                    }
                });
            }
            return false;
        }

        long sequence = distributedTransactionManager.getSequenceNumber(ContextManager.DEFAULT);
        // Refreshed before comparing so checkOnFields sees the current sequence.
        clusterConfiguration.updateSequenceForMe(sequence);
        log.debug("Request Leader request received from: {}:{}, sequence =  {}, mysequence = {}", candidate.getInternalHostName(), candidate.getGrpcInternalPort(), candidate.getSequence(), sequence);
        return checkOnFields(getMe(), candidate);
    }

    /**
     * Candidate wins on a higher sequence, then an earlier activeSince, then a host name sorting
     * after this node's, then a lower internal port, e.g. sequence 12 against 10 wins outright.
     */
    private boolean checkOnFields(NodeInfo me, NodeInfo candidate) {
        if( candidate.getSequence() != me.getSequence()) return candidate.getSequence() > me.getSequence();
        if( candidate.getActiveSince() != me.getActiveSince()) return candidate.getActiveSince() < me.getActiveSince();
        if( ! me.getHostName().equals(candidate.getHostName())) return me.getHostName().compareTo(candidate.getHostName()) < 0;
        return me.getGrpcInternalPort() > candidate.getGrpcInternalPort();
    }

    /**
     * Applies a removal sent by the master without broadcasting; quorum, size and the transaction
     * manager are updated.
     */
    public void deleteNode(String nodeName) {
        clusterConfiguration.deleteNode(nodeName);
        distributedTransactionManager.setQuorum(getQuorum());
        distributedTransactionManager.setClusterSize(clusterConfiguration.getNumberOfNodes());
        distributedTransactionManager.nodeDeleted(nodeName);
    }

    public void joinCluster(String clusterNodeInternalHostName, int internalGrpcPort) {
        // A dedicated channel to the given address, shut down on error or completion.
        ManagedChannel channel = channelManager.openChannel(clusterNodeInternalHostName, internalGrpcPort);

        ClusterManagerGrpc.ClusterManagerStub stub = ClusterManagerGrpc.newStub(channel)
                .withInterceptors(internalTokenAddingInterceptor);

        stub.join(clusterConfiguration.getMe(), new StreamObserver<NodeInfo>() {
            @Override
            public void onNext(NodeInfo nodeInfo) {
                ClusterController.this.onJoinResponse(nodeInfo);
            }

            @Override
            public void onError(Throwable throwable) {
                log.error("Failed to join cluster at {}:{} - error is: {}", clusterNodeInternalHostName, internalGrpcPort, throwable.getMessage());
                channel.shutdown();
            }

            @Override
            public void onCompleted() {
                channel.shutdown();
                // After the contact node finishes, every node now in the configuration, including
                // ones learned from its replies, is sent a join request.
                new Broadcaster<NodeInfo>(clusterConfiguration.getNodes(), (node, streamObserver) -> sendJoinRequest(node, streamObserver), nodeInfo -> onJoinResponse(nodeInfo))
                        .broadcast(TimeUnit.MILLISECONDS,clusterConfiguration.getNotificationTimeout());
            }
        });
    }

    public ClusterStatus status() {
        // A master reports the transaction manager's pending work for the default context, a
        // replica its synchronizer's.
        if( clusterConfiguration.isMaster()) {
            return new ClusterStatus(true, distributedTransactionManager.waitingTransactions(ContextManager.DEFAULT), distributedTransactionManager.waitingSnapshots(ContextManager.DEFAULT));
        } else {
            return new ClusterStatus(false, dataSynchronizerReplica.waitingTransactions(), dataSynchronizerReplica.waitingSnapshots());
        }
    }
}

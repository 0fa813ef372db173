/*
 * Answers the ClusterManager calls on this node by handing each request to the cluster or
 * application controller and replying through the response observer. The node-membership calls go
 * to ClusterController, while getApplications and pushApplications read and change applications
 * through ApplicationController, with ProtoConverter moving between protobuf and stored forms.
 */
package io.obrelia.eventstore.grpc.internal;

import io.obrelia.eventstore.application.ApplicationController;
import io.obrelia.eventstore.grpc.cluster.ClusterController;
import io.obrelia.eventstore.grpc.util.ProtoConverter;
import io.grpc.stub.StreamObserver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ClusterManagerImpl extends ClusterManagerGrpc.ClusterManagerImplBase {

    private final Logger log = LoggerFactory.getLogger(ClusterManagerImpl.class);

    private final ApplicationController applicationController;
    private final ClusterController clusterController;

    public ClusterManagerImpl(ClusterController clusterController, ApplicationController applicationController) {
        this.clusterController = clusterController;
        this.applicationController = applicationController;
    }


    /**
     * The joining node receives this node's own NodeInfo first, then each NodeInfo that
     * receiveNodeInfo returns after taking in the request, and the stream then ends.
     */
    @Override
    public void join(NodeInfo request, StreamObserver<NodeInfo> responseObserver) {
        log.debug("Join request received from: {}:{}", request.getHostName(), request.getGrpcInternalPort());
        responseObserver.onNext(clusterController.getMe());
        clusterController.receiveNodeInfo(request).forEach(responseObserver::onNext);
        responseObserver.onCompleted();
    }

    @Override
    public void requestLeader(NodeInfo candidate, StreamObserver<Confirmation> responseObserver) {
        // The reply's success flag is exactly the result of isPossibleLeader for the candidate.
        responseObserver.onNext(Confirmation.newBuilder().setSuccess(clusterController.isPossibleLeader(candidate)).build());
        responseObserver.onCompleted();
    }


    @Override
    public void masterConfirmation(NodeInfo master, StreamObserver<Confirmation> responseObserver) {
        // Success is sent and the call completed before setMaster runs, so the caller's reply
        // never depends on what setMaster does.
        responseObserver.onNext(Confirmation.newBuilder().setSuccess(true).build());
        responseObserver.onCompleted();
        clusterController.setMaster(master);
    }

    @Override
    public void deleteNode(NodeInfo request, StreamObserver<Confirmation> responseObserver) {
        // The delete happens before the reply; if it throws, no Confirmation is sent from here.
        clusterController.deleteNode(request.getNodeName());
        responseObserver.onNext(Confirmation.newBuilder().setSuccess(true).build());
        responseObserver.onCompleted();
    }

    @Override
    public void getApplications(GetApplicationsRequest request, StreamObserver<Application> responseObserver) {
        // Each application goes out tagged MERGE, the action that pushApplications turns into a
        // synchronize call.
        applicationController.getApplications().forEach(app -> responseObserver.onNext(ProtoConverter.createApplication(app, Action.MERGE)));
        responseObserver.onCompleted();
    }

    @Override
    public StreamObserver<Application> pushApplications(StreamObserver<Confirmation> responseObserver) {
        return new StreamObserver<Application>() {
            @Override
            public void onNext(Application application) {
                log.info("Received application: {}, action: {}", application.getName(), application.getAction());
                try {
                    // Actions other than MERGE and DELETE fall through and change nothing.
                    switch (application.getAction()) {
                        case MERGE:
                            applicationController.synchronize(ProtoConverter.createJpaApplication(application));
                            break;
                        case DELETE:
                            applicationController.delete(application.getName());
                            break;
                    }
                } catch (Exception ex) {
                    log.error("Error during updating application: {} - {}", application, ex.getMessage());
                }
            }

            @Override
            public void onError(Throwable throwable) {
                // Only logged; no reply is sent when the client's stream fails.
                log.error("Error during updating applications: {}", throwable.getMessage());
            }

            @Override
            public void onCompleted() {
                // Success is reported once the client ends its stream, even if some applications
                // failed above.
                responseObserver.onNext(Confirmation.newBuilder().setSuccess(true).build());
                responseObserver.onCompleted();
            }
        };
    }
}

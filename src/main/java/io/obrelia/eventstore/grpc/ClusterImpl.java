/*
 * Answers a gRPC cluster-info request with the host name, ports and version of the node
 * ClusterConfiguration holds as master. With no master yet, the call ends with
 * NO_MASTER_AVAILABLE, which GrpcExceptionBuilder turns into UNAVAILABLE with code ES-3001 in the
 * metadata.
 */
package io.obrelia.eventstore.grpc;

import io.obrelia.eventstore.exception.ErrorCode;
import io.obrelia.eventstore.exception.EventStoreException;
import io.obrelia.eventstore.grpc.cluster.ClusterConfiguration;
import io.grpc.stub.StreamObserver;

import org.springframework.stereotype.Component;

/**
 * Tells a client which node is the master; every node answers, replicas included.
 */
@Component
public class ClusterImpl extends ClusterGrpc.ClusterImplBase {

    private final ClusterConfiguration clusterConfiguration;

    public ClusterImpl(ClusterConfiguration clusterConfiguration) {
        this.clusterConfiguration = clusterConfiguration;
    }

    @Override
    public void retrieveClusterInfo(RetrieveClusterInfoRequest request, StreamObserver<ClusterInfo> responseObserver) {
        // The full name keeps this internal NodeInfo apart from the NodeInfo message of the
        // response built below.
        io.obrelia.eventstore.grpc.internal.NodeInfo master = clusterConfiguration.getMaster();
        if (master == null) {
            responseObserver.onError(GrpcExceptionBuilder.build(
                    new EventStoreException(ErrorCode.NO_MASTER_AVAILABLE, "No master elected yet")));
            // Returning here keeps onNext from running after onError has already ended the call.
            return;
        }
        // The internal node info is copied field by field into the client-facing message.
        responseObserver.onNext(ClusterInfo.newBuilder().setMaster(NodeInfo.newBuilder()
                                                                           .setHostName(master.getHostName())
                                                                           .setGrpcPort(master.getGrpcPort())
                                                                           .setHttpPort(master.getHttpPort())
                                                                           .setVersion(master.getVersion()))
                                           .build());
        responseObserver.onCompleted();
    }
}

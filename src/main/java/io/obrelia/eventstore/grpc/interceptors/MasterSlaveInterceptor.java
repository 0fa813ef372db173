/*
 * Checks ClusterConfiguration on every call and, on a replica, closes the call through Refusal
 * with UNAVAILABLE and code ES-3000 before it reaches the handler.
 */
package io.obrelia.eventstore.grpc.interceptors;

import io.obrelia.eventstore.exception.ErrorCode;
import io.obrelia.eventstore.exception.EventStoreException;
import io.obrelia.eventstore.grpc.cluster.ClusterConfiguration;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;

/**
 * A replica refuses every call with NODE_IS_REPLICA, as the HTTP interceptor of the same name
 * does.
 */
public class MasterSlaveInterceptor implements ServerInterceptor {

    private final ClusterConfiguration clusterConfiguration;

    public MasterSlaveInterceptor(ClusterConfiguration clusterConfiguration) {
        this.clusterConfiguration = clusterConfiguration;
    }

    @Override
    public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(ServerCall<ReqT, RespT> call, Metadata headers,
                                                                 ServerCallHandler<ReqT, RespT> next) {
        // The replica flag is read per call rather than at construction, so a change of role takes
        // effect on the next call.
        if (clusterConfiguration.isReplica()) {
            return Refusal.refuse(call, new EventStoreException(ErrorCode.NODE_IS_REPLICA, "Server is running in replica mode"));
        }
        return next.startCall(call, headers);
    }
}

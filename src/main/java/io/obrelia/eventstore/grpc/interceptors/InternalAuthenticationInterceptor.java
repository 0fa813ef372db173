/*
 * Guards internal calls: the InternalToken header must equal the token from ClusterConfiguration,
 * and a failed check closes the call through Refusal with UNAUTHENTICATED and code ES-1001.
 */
package io.obrelia.eventstore.grpc.interceptors;

import io.obrelia.eventstore.exception.ErrorCode;
import io.obrelia.eventstore.exception.EventStoreException;
import io.obrelia.eventstore.grpc.GrpcMetadataKeys;
import io.obrelia.eventstore.grpc.cluster.ClusterConfiguration;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;

/**
 * Refuses an internal call whose InternalToken is not the configured internal token.
 */
public class InternalAuthenticationInterceptor implements ServerInterceptor {

    private final ClusterConfiguration clusterConfiguration;

    public InternalAuthenticationInterceptor(ClusterConfiguration clusterConfiguration) {
        this.clusterConfiguration = clusterConfiguration;
    }

    @Override
    public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(ServerCall<ReqT, RespT> call, Metadata headers,
                                                                 ServerCallHandler<ReqT, RespT> next) {
        String token = headers.get(GrpcMetadataKeys.INTERNAL_TOKEN_KEY);
        // A missing header and a wrong one get the same answer; with no configured token, equals
        // never matches a non-null header, so every call is refused.
        if (token == null || !token.equals(clusterConfiguration.getInternalToken())) {
            return Refusal.refuse(call, new EventStoreException(ErrorCode.AUTHENTICATION_INVALID_TOKEN, "Invalid internal token"));
        }
        return next.startCall(call, headers);
    }
}

/*
 * Checks the Access-Token header of each incoming call with the EventStoreAccessController before
 * the call reaches its handler. A refused call is closed through Refusal with UNAUTHENTICATED and
 * code ES-1000 or ES-1001.
 */
package io.obrelia.eventstore.grpc.interceptors;

import io.obrelia.eventstore.EventStoreAccessController;
import io.obrelia.eventstore.exception.ErrorCode;
import io.obrelia.eventstore.exception.EventStoreException;
import io.obrelia.eventstore.grpc.GrpcMetadataKeys;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;

/**
 * Refuses a call whose Access-Token is missing or belongs to no application.
 */
public class AuthenticationInterceptor implements ServerInterceptor {

    private final EventStoreAccessController accessController;

    public AuthenticationInterceptor(EventStoreAccessController accessController) {
        this.accessController = accessController;
    }

    @Override
    public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(ServerCall<ReqT, RespT> call, Metadata headers,
                                                                 ServerCallHandler<ReqT, RespT> next) {
        String token = headers.get(GrpcMetadataKeys.TOKEN_KEY);
        // A missing header and an unknown token get separate codes so a client can tell them
        // apart.
        if (token == null) {
            return Refusal.refuse(call, new EventStoreException(ErrorCode.AUTHENTICATION_TOKEN_MISSING, "Token missing"));
        }
        if (!accessController.isValidToken(token)) {
            return Refusal.refuse(call, new EventStoreException(ErrorCode.AUTHENTICATION_INVALID_TOKEN, "Invalid token"));
        }
        // Only a call that passes both checks is started.
        return next.startCall(call, headers);
    }
}

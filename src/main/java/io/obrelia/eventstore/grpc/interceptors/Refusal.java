package io.obrelia.eventstore.grpc.interceptors;

import io.obrelia.eventstore.exception.EventStoreException;
import io.obrelia.eventstore.grpc.GrpcExceptionBuilder;
import io.grpc.ServerCall;
import io.grpc.StatusRuntimeException;

/**
 * Closes a call that an interceptor refuses, with the status and ErrorCode metadata of the error.
 */
final class Refusal {

    private Refusal() {
    }

    static <ReqT, RespT> ServerCall.Listener<ReqT> refuse(ServerCall<ReqT, RespT> call, EventStoreException error) {
        StatusRuntimeException status = GrpcExceptionBuilder.build(error);
        call.close(status.getStatus(), status.getTrailers());
        return new ServerCall.Listener<ReqT>() {
        };
    }
}

/*
 * Unwraps future wrappers, passes a ready gRPC status through unchanged, and otherwise builds the
 * status and metadata from the ErrorCode of the exception, or OTHER.
 */
package io.obrelia.eventstore.grpc;

import io.obrelia.eventstore.exception.ErrorCode;
import io.obrelia.eventstore.exception.EventStoreException;
import io.grpc.Metadata;
import io.grpc.StatusRuntimeException;

import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

/**
 * Turns an exception into the status a gRPC client gets, with the error code in the ErrorCode
 * metadata.
 */
public class GrpcExceptionBuilder {

    private GrpcExceptionBuilder() {
    }

    public static StatusRuntimeException build(Throwable throwable) {
        Throwable cause = throwable;
        // Peels nested wrappers, e.g. ExecutionException(CompletionException(EventStoreException))
        // ends at the EventStoreException; a wrapper whose cause is null stays and maps to OTHER.
        while ((cause instanceof CompletionException || cause instanceof ExecutionException) && cause.getCause() != null) {
            cause = cause.getCause();
        }
        if (cause instanceof StatusRuntimeException) {
            // A status built elsewhere keeps its own status and trailers; no ErrorCode metadata is
            // added.
            return (StatusRuntimeException) cause;
        }
        ErrorCode errorCode = cause instanceof EventStoreException ? ((EventStoreException) cause).getErrorCode() : ErrorCode.OTHER;
        Metadata metadata = new Metadata();
        metadata.put(GrpcMetadataKeys.ERROR_CODE_KEY, errorCode.getCode());
        // The unwrapped cause's message becomes the status description.
        return errorCode.getGrpcStatus().withDescription(cause.getMessage()).withCause(cause).asRuntimeException(metadata);
    }
}

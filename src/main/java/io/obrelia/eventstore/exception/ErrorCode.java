/*
 * Maps each failure kind of the store to three values at once: the short text code, the HTTP
 * status for REST callers and the gRPC status for gRPC callers. An EventStoreException carries one
 * constant, and GrpcExceptionBuilder reads its code and gRPC status to build what a gRPC client
 * receives.
 */
package io.obrelia.eventstore.exception;

import io.grpc.Status;

import org.springframework.http.HttpStatus;

/**
 * The code is the text of the ErrorCode header (HTTP) and metadata (gRPC).
 */
public enum ErrorCode {
    AUTHENTICATION_TOKEN_MISSING("ES-1000", HttpStatus.UNAUTHORIZED, Status.UNAUTHENTICATED),
    AUTHENTICATION_INVALID_TOKEN("ES-1001", HttpStatus.UNAUTHORIZED, Status.UNAUTHENTICATED),
    /**
     * INVALID_SEQUENCE, PAYLOAD_TOO_LARGE and INVALID_TRANSACTION_TOKEN share gRPC OUT_OF_RANGE,
     * so a gRPC client tells them apart only by the ErrorCode metadata text.
     */
    INVALID_SEQUENCE("ES-2000", HttpStatus.CONFLICT, Status.OUT_OF_RANGE),
    PAYLOAD_TOO_LARGE("ES-2001", HttpStatus.PAYLOAD_TOO_LARGE, Status.OUT_OF_RANGE),
    EVENT_RATE_EXCEEDED("ES-2002", HttpStatus.TOO_MANY_REQUESTS, Status.RESOURCE_EXHAUSTED),
    INVALID_TRANSACTION_TOKEN("ES-2003", HttpStatus.BAD_REQUEST, Status.OUT_OF_RANGE),
    NODE_IS_REPLICA("ES-3000", HttpStatus.SERVICE_UNAVAILABLE, Status.UNAVAILABLE),
    NO_MASTER_AVAILABLE("ES-3001", HttpStatus.SERVICE_UNAVAILABLE, Status.UNAVAILABLE),
    NODE_NOT_READY_FOR_BACKUP("ES-3002", HttpStatus.SERVICE_UNAVAILABLE, Status.FAILED_PRECONDITION),
    DATAFILE_READ_ERROR("ES-9000", HttpStatus.INTERNAL_SERVER_ERROR, Status.INTERNAL),
    DATAFILE_WRITE_ERROR("ES-9001", HttpStatus.INTERNAL_SERVER_ERROR, Status.INTERNAL),
    INDEX_WRITE_ERROR("ES-9002", HttpStatus.INTERNAL_SERVER_ERROR, Status.INTERNAL),
    DIRECTORY_CREATION_FAILED("ES-9003", HttpStatus.INTERNAL_SERVER_ERROR, Status.INTERNAL),
    /**
     * VALIDATION_FAILED is DATA_LOSS over gRPC but a plain 500 over HTTP.
     */
    VALIDATION_FAILED("ES-9004", HttpStatus.INTERNAL_SERVER_ERROR, Status.DATA_LOSS),
    /**
     * GrpcExceptionBuilder falls back to OTHER for any exception that is not an
     * EventStoreException.
     */
    OTHER("ES-9999", HttpStatus.INTERNAL_SERVER_ERROR, Status.INTERNAL);

    private final String code;
    private final HttpStatus httpCode;
    private final Status grpcStatus;

    ErrorCode(String code, HttpStatus httpCode, Status grpcStatus) {
        this.code = code;
        this.httpCode = httpCode;
        this.grpcStatus = grpcStatus;
    }

    public String getCode() {
        return code;
    }

    public HttpStatus getHttpCode() {
        return httpCode;
    }

    public Status getGrpcStatus() {
        return grpcStatus;
    }
}

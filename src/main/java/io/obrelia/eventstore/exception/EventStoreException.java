/*
 * Unchecked exception that carries an ErrorCode, so the gRPC error path can take the status and
 * ErrorCode metadata from it; the cause is optional.
 */
package io.obrelia.eventstore.exception;

public class EventStoreException extends RuntimeException {

    private final ErrorCode errorCode;

    public EventStoreException(ErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public EventStoreException(ErrorCode errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}

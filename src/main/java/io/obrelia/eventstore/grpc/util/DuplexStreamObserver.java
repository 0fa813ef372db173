/*
 * Wraps a bidirectional gRPC call so the caller starts it with an initial request and then
 * acknowledges each received response through messageProcessed. Each acknowledgement can send a
 * confirmation request and also counts down flow-control permits, sending a further request when
 * they run low. start must run before messageProcessed or close, because it creates both
 * responseStream and requestStream. close sets the shared volatile closed flag, after which
 * incoming responses, errors and completion are dropped instead of reaching the callbacks.
 */
package io.obrelia.eventstore.grpc.util;

import io.grpc.stub.StreamObserver;

public class DuplexStreamObserver<Request,Response> {
    private StreamObserver<Request> requestStream;

    private final StartCommand<Request, Response> startCommand;

    private final OnNext<Request, Response> onNext;
    private final OnError onError;
    private final OnCompleted onCompleted;

    private FlowControlledResponseStream responseStream;


    /**
     * Volatile because close may run on a different thread from the one delivering responses.
     */
    private volatile boolean closed;

    public interface OnNext<Request,Response> {
        void next(Response message, DuplexStreamObserver<Request, Response> responseStreamObserver);
    }

    public interface OnError {
        void error(Throwable t);
    }

    public interface OnCompleted {
        void completed();
    }

    /**
     * Any exception from sending the confirmation or the permit request is swallowed, so a failed
     * send never reaches the caller.
     */
    public void messageProcessed(boolean needsConfirmation, Request confirmationRequest) {
        try {
            if (needsConfirmation) {
                requestStream.onNext(confirmationRequest);
            }
            // Permit accounting runs after the optional confirmation, so one processed message
            // uses one permit whether or not it was confirmed.
            responseStream.processedMessage();
        } catch (Exception ignored) {

        }
    }

    public void close() {
        try {
            // Set before completing the request side, so any response arriving during or after
            // shutdown is ignored.
            closed = true;
            requestStream.onCompleted();
        } catch (Throwable ignore) {
        }
    }

    private class FlowControlledResponseStream implements StreamObserver<Response> {
        private final Request nextRequest;
        private int permitsLeft;
        private final int next;
        private final int threshold;
        private final boolean flowControl;

        public FlowControlledResponseStream(Request nextRequest, int initial, int next, int threshold) {
            this.nextRequest = nextRequest;
            this.permitsLeft = initial;
            this.next = next;
            this.threshold = threshold;
            // Flow control is active only with a non-null next request and a positive initial
            // permit count; otherwise processedMessage changes nothing and no further requests are
            // sent.
            this.flowControl = nextRequest != null && initial > 0;
        }

        @Override
        public void onNext(Response response) {
            if( !closed) onNext.next(response, DuplexStreamObserver.this);
        }

        @Override
        public void onError(Throwable throwable) {
            if( !closed ) onError.error(throwable);
        }

        @Override
        public void onCompleted() {
            if( !closed ) onCompleted.completed();
        }

        public void processedMessage() {
            if (flowControl) {
                permitsLeft--;
                // Example with initial 100, next 50 and threshold 20: after 80 processed messages
                // permitsLeft is 20, one nextRequest is sent, and permitsLeft becomes 70.
                if (permitsLeft <= threshold) {
                    requestStream.onNext(nextRequest);
                    permitsLeft+=next;
                }
            }
        }
    }

    public interface StartCommand<Request,Response> {
        StreamObserver<Request> call(StreamObserver<Response> responseStream);
    }

    public DuplexStreamObserver(StartCommand<Request, Response> startCommand, OnNext<Request, Response> onNext, OnError onError, OnCompleted onCompleted) {
        this.startCommand = startCommand;
        this.onNext = onNext;
        this.onError = onError;
        this.onCompleted = onCompleted;
    }

    public void start(Request initialRequest, Request nextRequest, int initial, int next, int threshold) {
        this.responseStream = new FlowControlledResponseStream(nextRequest, initial, next, threshold);
        // The response observer is handed over before the initial request is sent, so no response
        // can arrive before there is somewhere to deliver it.
        requestStream = startCommand.call(responseStream);
        requestStream.onNext(initialRequest);

    }

}

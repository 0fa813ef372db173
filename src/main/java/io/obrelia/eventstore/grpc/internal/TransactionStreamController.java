package io.obrelia.eventstore.grpc.internal;

import io.obrelia.eventstore.event.TransactionMessageWithToken;
import io.obrelia.eventstore.grpc.ProtobufEventMessage;
import io.grpc.stub.StreamObserver;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-replica flow control of one transaction stream: how many transactions the replica may still
 * receive, the token it expects next, and the token it has confirmed.
 */
public class TransactionStreamController {

    private final Logger log = LoggerFactory.getLogger(TransactionStreamController.class);
    private final StreamObserver<TransactionWithToken> streamObserver;
    private final AtomicLong connectionToken;
    private final Consumer<TransactionStreamController> transactionStreamProducer;
    private final AtomicLong permitsLeft = new AtomicLong();
    private volatile boolean processingBacklog;
    private volatile long trackingToken;

    public TransactionStreamController(StreamObserver<TransactionWithToken> streamObserver, long connectionToken,
                                       long permits, Consumer<TransactionStreamController> transactionStreamProducer) {
        this.streamObserver = streamObserver;
        this.connectionToken = new AtomicLong(connectionToken);
        this.trackingToken = connectionToken;
        this.transactionStreamProducer = transactionStreamProducer;
        this.permitsLeft.set(permits);
    }

    /**
     * While the stored transactions are read, that reader sends them, so live ones are skipped.
     */
    public void sendTransactionFromListener(TransactionMessageWithToken transaction) {
        if (!processingBacklog) {
            sendTransaction(transaction);
        }
    }

    /**
     * Sends the transaction when a permit is left and it is the next one the replica expects.
     * Returns whether more transactions may be sent.
     */
    public boolean sendTransaction(TransactionMessageWithToken transaction) {
        synchronized (streamObserver) {
            if (permitsLeft.get() > 0 && connectionToken.get() == transaction.getToken()) {
                streamObserver.onNext(TransactionWithToken.newBuilder()
                                                          .setToken(transaction.getToken())
                                                          .setVersion(transaction.getVersion())
                                                          .addAllEvents(Arrays.stream(transaction.getEvents())
                                                                              .map(ProtobufEventMessage::getEvent)
                                                                              .collect(Collectors.toList()))
                                                          .build());
                connectionToken.addAndGet(transaction.getNrOfEvents());
                permitsLeft.decrementAndGet();
            }
            return permitsLeft.get() > 0;
        }
    }

    public void addPermits(long permits) {
        if (permits == 0) {
            return;
        }
        long oldPermits = permitsLeft.getAndAdd(permits);
        log.debug("Received new permits: {}, remaining permits was: {}, next token: {}, confirmed token: {}",
                  permits, oldPermits, connectionToken.get(), trackingToken);
        // The producer stopped when the permits ran out, so it is started again.
        if (oldPermits <= 0) {
            transactionStreamProducer.accept(this);
        }
    }

    /**
     * The token up to which the replica confirmed that it stored the transactions.
     */
    public void setTrackingToken(long trackingToken) {
        this.trackingToken = trackingToken;
    }

    public AtomicLong getConnectionToken() {
        return connectionToken;
    }

    public void setProcessingBacklog(boolean processingBacklog) {
        this.processingBacklog = processingBacklog;
    }

    /**
     * Ends the stream, so that the replica knows this node no longer serves it.
     */
    public void close() {
        synchronized (streamObserver) {
            try {
                streamObserver.onCompleted();
            } catch (RuntimeException ignored) {
                // already closed
            }
        }
    }
}

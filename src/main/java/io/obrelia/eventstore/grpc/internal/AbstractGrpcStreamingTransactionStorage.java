package io.obrelia.eventstore.grpc.internal;

import io.obrelia.eventstore.event.AbstractSegmentStorage;
import io.obrelia.eventstore.event.ContextManager;
import io.obrelia.eventstore.event.TransactionMessageWithToken;

import java.util.Iterator;

import org.slf4j.Logger;

/**
 * Streams whole transactions to one replica from its token: first the stored ones, segment by
 * segment, then the live ones, as far as the replica's permits go.
 */
public abstract class AbstractGrpcStreamingTransactionStorage {

    private static final String CONTEXT = ContextManager.DEFAULT;
    private final AbstractSegmentStorage segmentStorage;

    public AbstractGrpcStreamingTransactionStorage(AbstractSegmentStorage segmentStorage) {
        this.segmentStorage = segmentStorage;
    }

    public void stream(TransactionStreamController controller) {
        controller.setProcessingBacklog(true);
        if (sendStoredTransactions(controller)) {
            // Live transactions are sent from here on. What was stored while switching is read once
            // more.
            controller.setProcessingBacklog(false);
            sendStoredTransactions(controller);
        }
    }

    /**
     * Returns false when the stream stopped before the last stored transaction, for lack of permits.
     */
    private boolean sendStoredTransactions(TransactionStreamController controller) {
        long segment = segmentStorage.getSegmentFor(CONTEXT, controller.getConnectionToken().get());
        long lastSegment = -1L;
        while (segment > lastSegment) {
            lastSegment = segment;
            Iterator<TransactionMessageWithToken> transactions = segmentStorage
                    .getTransactions(CONTEXT, segment, controller.getConnectionToken().get()).iterator();
            while (transactions.hasNext()) {
                if (!controller.sendTransaction(transactions.next())) {
                    getLog().debug("No permits left at token {}", controller.getConnectionToken().get());
                    return false;
                }
            }
            segment = segmentStorage.getSegmentFor(CONTEXT, controller.getConnectionToken().get());
        }
        return true;
    }

    protected abstract Logger getLog();
}

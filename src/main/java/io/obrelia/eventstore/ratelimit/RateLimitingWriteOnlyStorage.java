package io.obrelia.eventstore.ratelimit;

import io.obrelia.eventstore.event.EventMessageWithToken;
import io.obrelia.eventstore.event.WriteOnlyStorage;
import io.obrelia.eventstore.exception.ErrorCode;
import io.obrelia.eventstore.exception.EventStoreException;
import io.obrelia.eventstore.grpc.ProtobufEventMessage;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.springframework.core.task.AsyncTaskExecutor;

/**
 * Charges one token per message for event and snapshot stores and passes consumer registration
 * straight through.
 */
public class RateLimitingWriteOnlyStorage implements WriteOnlyStorage {
    private final WriteOnlyStorage delegate;
    private final RateManager rateManager;
    private final AsyncTaskExecutor asyncTaskExecutor;
    private final long waitTimeout;

    public RateLimitingWriteOnlyStorage(WriteOnlyStorage delegate,
                                        RateManager rateManager,
                                        AsyncTaskExecutor asyncTaskExecutor,
                                        String waitTimeoutConfig) {
        this.delegate = delegate;
        this.rateManager = rateManager;
        this.asyncTaskExecutor = asyncTaskExecutor;
        // Parsed once. An invalid duration fails construction.
        this.waitTimeout = Duration.parse(waitTimeoutConfig).toMillis();
    }


    /**
     * Stores one or more events in the context, after claiming capacity from the rate manager.
     *
     * @param context   the context in which to store the events
     * @return a CompletableFuture that completes when the events are stored or fails when the events can not be stored
     */
    @Override
    public CompletableFuture<Long> storeEvents(String context, ProtobufEventMessage... eventMessages) {
        // Empty batches bypass the rate manager, so they never consume tokens or get rejected.
        if (eventMessages.length == 0) {
            return delegate.storeEvents(context, eventMessages);
        }
        // One token per message, whatever its size.
        TokenBucket.ClaimResult claimResult = rateManager.consume(eventMessages.length, waitTimeout, TimeUnit.MILLISECONDS);
        if (claimResult.isSuccessful()) {
            if (claimResult.getDelay() == 0) {
                return delegate.storeEvents(context, eventMessages);
            } else {
                // The claim succeeded but must wait, so the store is started through delay()
                // instead of directly.
                return delay(() -> delegate.storeEvents(context, eventMessages), claimResult.getDelay());
            }
        }
        // Rejection is thrown from this call, not returned as a failed future, so callers must
        // handle both.
        throw new EventStoreException(ErrorCode.EVENT_RATE_EXCEEDED, "Licensed event rate is exceeded.");
    }


    /**
     * Stores one or more snapshots in the context, after claiming capacity from the rate manager.
     *
     * @param context   the context in which to store the snapshots
     * @return a CompletableFuture that completes when the snapshots are stored or fails when they can not be stored
     */
    @Override
    public CompletableFuture<Long> storeSnapshots(String context, ProtobufEventMessage... eventMessages) {
        if (eventMessages.length == 0) {
            return delegate.storeSnapshots(context, eventMessages);
        }
        // Snapshots draw from the same bucket as events.
        TokenBucket.ClaimResult claimResult = rateManager.consume(eventMessages.length, waitTimeout, TimeUnit.MILLISECONDS);
        if (claimResult.isSuccessful()) {
            if (claimResult.getDelay() == 0) {
                return delegate.storeSnapshots(context, eventMessages);
            } else {
                return delay(() -> delegate.storeSnapshots(context, eventMessages), claimResult.getDelay());
            }
        }
        throw new EventStoreException(ErrorCode.EVENT_RATE_EXCEEDED, "Licensed event rate is exceeded.");
    }

    /**
     * Runs a no-op on DelayedExecutor and composes the store after it. The store future is created
     * on the thread that completes the no-op.
     */
    private <T> CompletableFuture<T> delay(Supplier<CompletableFuture<T>> completableFutureSupplier, long delay) {
        return CompletableFuture.supplyAsync(() -> null, new DelayedExecutor(delay))
                                .thenCompose(dummy -> completableFutureSupplier.get());
    }

    @Override
    public void registerConsumer(String context, Consumer<EventMessageWithToken> consumer) {
        delegate.registerConsumer(context, consumer);
    }

    private class DelayedExecutor implements Executor {

        private final long delay;

        DelayedExecutor(long delay) {
            this.delay = delay;
        }

        @Override
        public void execute(Runnable command) {
            asyncTaskExecutor.execute(command, delay);
        }
    }
}

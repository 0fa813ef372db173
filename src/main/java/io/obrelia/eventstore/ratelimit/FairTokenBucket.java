package io.obrelia.eventstore.ratelimit;

import java.time.Clock;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A TokenBucketRateLimiter based on tokens being added continuously at the configured rate, until the bucket size is
 * reached.
 */
public class FairTokenBucket implements TokenBucket {

    /**
     * A claim is granted whenever at least one token is available, even if fewer than requested.
     * The balance can go negative and is repaid by later refill.
     */
    public static final int AVAILABLE_TOKENS_TO_ALLOW_CLAIM = 1;

    private final int rate;
    private final int bucketSize;
    private final Clock clock;
    /**
     * Example: rate 10 and bucket 3000 give 300000 ms, which is 5 minutes.
     */
    private final long millisToFullBucket;
    /**
     * updateAndGet may rerun the update under contention, so withTokensClaimed must stay free of
     * side effects.
     */
    private final AtomicReference<BucketState> state;


    public FairTokenBucket(int rate, int bucketSize, Clock clock) {
        this.rate = rate;
        this.bucketSize = bucketSize;
        this.clock = clock;
        this.millisToFullBucket = Math.round(1000.0d * bucketSize / rate);
        this.state = new AtomicReference<>(new BucketState(bucketSize, clock.millis()));
    }

    @Override
    public boolean tryConsume(int tokens) {
        return doConsume(tokens, 0, TimeUnit.MILLISECONDS).lastClaimSuccessful;
    }

    @Override
    public ClaimResult consume(int tokens, long timeout, TimeUnit timeUnit) {
        BucketState result = doConsume(tokens, timeout, timeUnit);
        if (result.lastClaimSuccessful) {
            return new ClaimResultImpl(true, result.claimTimeout);
        }
        // A failed claim reports Long.MAX_VALUE as its delay.
        return new ClaimResultImpl(false, Long.MAX_VALUE);
    }

    private BucketState doConsume(int tokens, long timeout, TimeUnit timeUnit) {
        return state.updateAndGet(s -> s.withTokensClaimed(tokens, timeout, timeUnit));
    }

    private static class ClaimResultImpl implements ClaimResult {

        final boolean successful;
        final long delay;

        ClaimResultImpl(boolean successful, long delay) {
            this.successful = successful;
            this.delay = delay;
        }

        @Override
        public boolean isSuccessful() {
            return successful;
        }

        @Override
        public long getDelay() {
            return delay;
        }
    }

    /**
     * Snapshot of the state of the bucket.
     */
    private class BucketState {

        final int tokens;
        final long timestamp;
        /**
         * The time up to which refill has been credited. It lags or leads now by the part of a
         * token not yet credited, so rounding does not drift.
         */
        final long tokensAddedUntil;
        final boolean lastClaimSuccessful;
        final long claimTimeout;


        BucketState(int tokens, long timestamp) {
            this(tokens, timestamp, timestamp, false, 0);
        }

        BucketState(int tokens, long timestamp, long tokensAddedUntil, boolean lastClaimSuccessful, long claimTimeout) {
            this.tokens = tokens;
            this.timestamp = timestamp;
            this.tokensAddedUntil = tokensAddedUntil;

            this.lastClaimSuccessful = lastClaimSuccessful;
            this.claimTimeout = claimTimeout;
        }

        /**
         * Claims the giving number of tokens.
         *
         * @param tokensToClaim the number of tokens to claim
         * @param timeout       the maximum time to wait for tokens. 0 to not wait
         * @param timeUnit      the unit of time that relates to the timeout
         * @return the new state, including the result
         */
        BucketState withTokensClaimed(int tokensToClaim, long timeout, TimeUnit timeUnit) {
            long now = clock.millis();


            int tokensAvailable;
            long newTokensAddedUntil;
            // if the last claim was at least a full bucket refill time ago, the bucket is full
            if (now - timestamp >= millisToFullBucket) {
                tokensAvailable = bucketSize;
                newTokensAddedUntil = now;
            } else {
                // Example: rate 10, 230 ms since the mark gives 2.3 tokens. That credits 2 tokens
                // and sets the mark 30 ms before now, carrying the 0.3 forward.
                double fractionalNewTokens = (((double) now - tokensAddedUntil) * rate / 1000);
                int addedTokens = (int) Math.round(fractionalNewTokens);
                double nonAddedFraction = fractionalNewTokens - addedTokens;
                newTokensAddedUntil = now - Math.round(nonAddedFraction * 1000 / rate);

                tokensAvailable = Math.min(bucketSize, tokens + addedTokens);
            }
            long millisToClaim = millisToClaim(tokensToClaim, now);

            if (tokensAvailable >= AVAILABLE_TOKENS_TO_ALLOW_CLAIM) {
                return new BucketState(tokensAvailable - tokensToClaim, now, newTokensAddedUntil, true, 0);
            } else if (millisToClaim <= timeUnit.toMillis(timeout)) {
                // No token is available now, but one will be within the timeout. The claim is
                // granted and the caller must wait millisToClaim first.
                return new BucketState(tokensAvailable - tokensToClaim, now, newTokensAddedUntil, true, millisToClaim);
            } else {
                // A failed claim keeps the balance but still advances the timestamp and the refill
                // mark.
                return new BucketState(tokensAvailable, now, newTokensAddedUntil, false, 0);
            }
        }

        /**
         * Calculate the number of milliseconds until enough tokens are available to allow a claim.
         * @param tokensToClaim number of tokens to be claimed
         * @param now the current time in milliseconds
         * @return the number of milliseconds to wait
         */
        long millisToClaim(int tokensToClaim, long now) {
            // Uses this snapshot's own tokens and timestamp. Example: rate 10, a balance of -4
            // gives 1000 * (1 - (-4)) / 10 = 500 ms.
            if (tokens < AVAILABLE_TOKENS_TO_ALLOW_CLAIM && now - timestamp < millisToFullBucket) {
                int tokensAvailable = tokensAvailable(now);
                if (tokensAvailable >= AVAILABLE_TOKENS_TO_ALLOW_CLAIM) {
                    return 0;
                }
                return Math.round(1000.0 * (AVAILABLE_TOKENS_TO_ALLOW_CLAIM - tokensAvailable) / rate);
            } else {
                return 0;
            }
        }

        /**
         * Checks the number of tokens available at given time.
         * @param time time in milliseconds to check
         * @return number of tokens available
         */
        int tokensAvailable(long time) {
            // rate / 1000f is tokens per millisecond. The cast truncates toward zero.
            return (int) Math.min(bucketSize, tokens + (time - timestamp) * (rate / 1000f));
        }
    }
}

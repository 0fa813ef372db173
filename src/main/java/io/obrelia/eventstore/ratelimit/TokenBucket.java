/*
 * Defines claiming tokens either at once or with a bounded wait; the ClaimResult reports success
 * and the delay to wait.
 */
package io.obrelia.eventstore.ratelimit;

import java.util.concurrent.TimeUnit;

public interface TokenBucket {
    boolean tryConsume(int tokens);

    ClaimResult consume(int tokens, long timeout, TimeUnit timeUnit);

    interface ClaimResult {
        boolean isSuccessful();

        long getDelay();
    }
}

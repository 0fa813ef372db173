/*
 * Turns the license's rate and window into a token bucket, and records and logs claims that the
 * bucket rejects. A window from configuration may only shorten the licensed window. Both claim
 * methods delegate to the bucket and then count rejections.
 */
package io.obrelia.eventstore.ratelimit;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;

import io.obrelia.eventstore.licensing.LicenseConfiguration;

import java.time.Clock;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class RateManager implements TokenBucket {
    private static final Logger log = LoggerFactory.getLogger(RateManager.class);
    private final Counter rejectedEvents;

    private final TokenBucket bucket;

    public RateManager(Clock clock,
                       MetricRegistry metricRegistry,
                       @Value("${obrelia.rateLimiting.window:}") String rateLimitWindowConfig) {
        // Reading the license here means an expired or wrong-product license makes this bean fail
        // to construct.
        Duration rateLimitWindow = LicenseConfiguration.getInstance().getRateWindow();
        if (StringUtils.isEmpty(rateLimitWindowConfig)) {
            log.info("No rate limit window configured, using license value");
        } else {
            Duration configuredRateLimitWindow = Duration.parse(rateLimitWindowConfig);
            // A configured window equal to or shorter than the licensed one is accepted. A longer
            // one is ignored with a warning.
            if (configuredRateLimitWindow.compareTo(rateLimitWindow) <= 0) {
                log.info("Using rate limit window from configuration.");
                rateLimitWindow = configuredRateLimitWindow;
            } else {
                log.warn("Configured rate limit window > licensed window: " + rateLimitWindow.toString() + ", ignoring.");
            }

        }
        log.info("Effective rate limit window: " + rateLimitWindow);
        rejectedEvents = metricRegistry.counter("obrelia.licensing.rejected_events");
        int rate = LicenseConfiguration.getInstance().getRate();
        // The counter is raised once by the licensed rate, so its value shows that rate.
        metricRegistry
                .counter("obrelia.licensing.licensed_eps_rate")
                .inc(rate);

        // The bucket size is rate multiplied by the window in whole seconds. For example, rate 10
        // with PT5M gives 300 seconds and 3000 tokens. Sub-second parts of the window are dropped.
        this.bucket = new FairTokenBucket(rate,
                                          rate * (int) rateLimitWindow.getSeconds(),
                                          clock);
    }

    @Override
    public boolean tryConsume(int tokens) {
        boolean success = bucket.tryConsume(tokens);
        monitorAndLog(success, tokens);

        return success;
    }

    @Override
    public ClaimResult consume(int tokens, long timeout, TimeUnit timeUnit) {
        ClaimResult claimResult = bucket.consume(tokens, timeout, timeUnit);
        monitorAndLog(claimResult.isSuccessful(), tokens);

        return claimResult;
    }

    private long lastRejectionLogged = 0;
    private static final long REJECTION_LOG_INTERVAL = 10000;

    /**
     * Rejections add the number of requested tokens to the counter. The error log is written at
     * most once every ten seconds, to avoid flooding the log under sustained overload.
     */
    private void monitorAndLog(boolean success, int tokens) {
        if (!success) {
            rejectedEvents.inc(tokens);
            long now = System.currentTimeMillis();
            if ((now - lastRejectionLogged) > REJECTION_LOG_INTERVAL) {
                lastRejectionLogged = now;
                log.error("rejecting events - event rate is exceeding licensed rate limit");
            }

        }
    }
}

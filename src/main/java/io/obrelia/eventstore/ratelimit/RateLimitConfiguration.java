/*
 * Wires the rate-limited write storage around the distributed transaction manager. It also
 * supplies the executor that runs writes whose token claim requires a delay.
 */
package io.obrelia.eventstore.ratelimit;

import io.obrelia.eventstore.event.DistributedTransactionManager;
import io.obrelia.eventstore.event.WriteOnlyStorage;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.task.AsyncTaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@Configuration
public class RateLimitConfiguration {

    @Bean
    public WriteOnlyStorage rateLimitedStorage(DistributedTransactionManager distributedTransactionManager,
                                               RateManager rateManager,
                                               @Qualifier("rateLimitingTaskExecutor") AsyncTaskExecutor asyncTaskExecutor,
                                               @Value("${obrelia.rateLimiting.waitTimeout:PT1S}") String waitTimeoutConfig) {
        // The wait timeout defaults to one second and is parsed as an ISO-8601 duration, so a
        // value that is not in that form fails bean creation.
        return new RateLimitingWriteOnlyStorage(distributedTransactionManager, rateManager, asyncTaskExecutor, waitTimeoutConfig);
    }

    @Bean
    public AsyncTaskExecutor rateLimitingTaskExecutor() {
        // Starts with two threads and queues up to 1000 tasks. More threads, up to ten, are added
        // only once that queue is full.
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(2);
        executor.setMaxPoolSize(10);
        executor.setQueueCapacity(1000);
        executor.setThreadNamePrefix("RateLimiter-");
        // Creates the underlying thread pool so the executor can be used as soon as it is
        // returned.
        executor.initialize();
        return executor;
    }

}

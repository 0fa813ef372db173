/*
 * Starts the Spring Boot application with asynchronous method execution enabled, and supplies two
 * shared beans: one metrics registry and a UTC clock.
 */
package io.obrelia.eventstore;

import com.codahale.metrics.MetricRegistry;

import java.time.Clock;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.annotation.EnableAsync;

@SpringBootApplication
@EnableAsync
public class EventStoreApplication {

    public static void main(String[] args) {
        SpringApplication.run(EventStoreApplication.class, args);
    }

    @Bean
    public MetricRegistry metricRegistry() {
        return new MetricRegistry();
    }

    @Bean
    public Clock clock() {
        // UTC keeps the time independent of the host's zone.
        return Clock.systemUTC();
    }
}

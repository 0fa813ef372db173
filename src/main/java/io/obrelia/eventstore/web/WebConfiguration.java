/*
 * Registers the master/replica interceptor for the events path only, so the other REST endpoints
 * do not pass through it.
 */
package io.obrelia.eventstore.web;

import io.obrelia.eventstore.web.interceptors.MasterSlaveInterceptor;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * A replica refuses the event calls.
 */
@Configuration
public class WebConfiguration implements WebMvcConfigurer {

    private final MasterSlaveInterceptor masterSlaveInterceptor;

    public WebConfiguration(MasterSlaveInterceptor masterSlaveInterceptor) {
        this.masterSlaveInterceptor = masterSlaveInterceptor;
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // The pattern is the exact path with no wildcard, so it matches /v1/events itself and not
        // paths below it.
        registry.addInterceptor(masterSlaveInterceptor).addPathPatterns(EventsRestController.PATH);
    }
}

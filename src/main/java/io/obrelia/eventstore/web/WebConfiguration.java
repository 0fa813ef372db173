package io.obrelia.eventstore.web;

import io.obrelia.eventstore.application.ApplicationRestController;
import io.obrelia.eventstore.web.interceptors.MasterSlaveInterceptor;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * A replica refuses the event calls, and changes to the applications, which are made on the
 * master and reach the replicas from there.
 */
@Configuration
public class WebConfiguration implements WebMvcConfigurer {

    private final MasterSlaveInterceptor masterSlaveInterceptor;

    public WebConfiguration(MasterSlaveInterceptor masterSlaveInterceptor) {
        this.masterSlaveInterceptor = masterSlaveInterceptor;
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(masterSlaveInterceptor)
                .addPathPatterns(EventsRestController.PATH, ApplicationRestController.PATH, ApplicationRestController.PATH + "/*");
    }
}

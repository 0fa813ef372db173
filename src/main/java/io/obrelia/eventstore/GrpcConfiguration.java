/*
 * Supplies the external gRPC port from obrelia.eventstore.port, defaulting to 8123 when the
 * property is unset.
 */
package io.obrelia.eventstore;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class GrpcConfiguration {

    @Value("${obrelia.eventstore.port:8123}")
    private int eventStorePort;

    public int getEventStorePort() {
        return eventStorePort;
    }
}

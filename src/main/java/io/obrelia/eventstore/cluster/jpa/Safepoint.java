/*
 * JPA entity holding one token per event type and context.
 */
package io.obrelia.eventstore.cluster.jpa;

import io.obrelia.eventstore.event.EventType;

import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * The safepoint of one type (EventType name) and context; one row each.
 */
@Entity
public class Safepoint {
    @Id
    private String id;
    private String type;
    private String context;
    private long token;

    public Safepoint() {
    }

    public Safepoint(String type, String context, long token) {
        // The key joins type and context, so Event and default give Event/default, and saving
        // again for the same pair replaces that row.
        this.id = type + "/" + context;
        this.type = type;
        this.context = context;
        this.token = token;
    }

    public boolean isEvent() {
        // Compares by name, so a type string that matches no EventType constant is not an event.
        return EventType.Event.name().equals(type);
    }

    public String getContext() {
        return context;
    }

    public long getToken() {
        return token;
    }
}

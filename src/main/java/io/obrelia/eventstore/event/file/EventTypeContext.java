/*
 * Immutable pair of event type and context name, used as a map key; equals and hashCode both use
 * the two fields.
 */
package io.obrelia.eventstore.event.file;

import io.obrelia.eventstore.event.EventType;

import java.util.Objects;

/**
 * Key for everything kept per event type and context.
 */
public class EventTypeContext {
    private final EventType eventType;
    private final String context;

    public EventTypeContext(EventType eventType, String context) {
        this.eventType = eventType;
        this.context = context;
    }

    public EventType getEventType() {
        return eventType;
    }

    public String getContext() {
        return context;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EventTypeContext that = (EventTypeContext) o;
        // Enum constants are compared by identity. A null context on this object throws here, so
        // context must be non-null.
        return eventType == that.eventType && context.equals(that.context);
    }

    @Override
    public int hashCode() {
        return Objects.hash(eventType, context);
    }

    @Override
    public String toString() {
        // Renders as type/context, for example Event/default; the Synchronizer's log messages
        // print this form.
        return eventType + "/" + context;
    }
}

/*
 * Selects the event or snapshot stream in safepoints, pending tasks and persisted rows.
 */
package io.obrelia.eventstore.event;

public enum EventType {
    Event,
    Snapshot
}

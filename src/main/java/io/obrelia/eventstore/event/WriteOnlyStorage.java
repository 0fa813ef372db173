/*
 * Contract for storing events and snapshots per context asynchronously, each call completing with
 * a Long, and for registering per-context consumers of EventMessageWithToken values.
 */
package io.obrelia.eventstore.event;

import io.obrelia.eventstore.grpc.ProtobufEventMessage;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

public interface WriteOnlyStorage {

    CompletableFuture<Long> storeEvents(String context, ProtobufEventMessage... events);

    CompletableFuture<Long> storeSnapshots(String context, ProtobufEventMessage... snapshots);

    void registerConsumer(String context, Consumer<EventMessageWithToken> consumer);
}

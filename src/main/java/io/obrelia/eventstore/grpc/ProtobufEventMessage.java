/*
 * Adapts a parsed protobuf Event to the store's EventMessage interface, so storage code reads
 * identifiers, payload and metadata through the interface while the bytes it writes are the
 * Event's own protobuf encoding. readFrom turns stored bytes back into a message.
 */
package io.obrelia.eventstore.grpc;

import com.google.protobuf.InvalidProtocolBufferException;

import io.obrelia.eventstore.Event;
import io.obrelia.eventstore.event.EventMessage;

import java.nio.ByteBuffer;

/**
 * An event as stored: the serialized protobuf Event. Only events with an aggregate id are domain
 * events, and only those are indexed.
 */
public class ProtobufEventMessage implements EventMessage {

    private final Event event;

    public ProtobufEventMessage(Event event) {
        this.event = event;
    }

    /**
     * Throws InvalidProtocolBufferException when the bytes are not a valid Event encoding.
     */
    public static ProtobufEventMessage readFrom(byte[] bytes) throws InvalidProtocolBufferException {
        return new ProtobufEventMessage(Event.parseFrom(bytes));
    }

    public Event getEvent() {
        return event;
    }

    @Override
    public String eventIdentifier() {
        return event.getMessageIdentifier();
    }

    @Override
    public String aggregateIdentifier() {
        return event.getAggregateIdentifier();
    }

    @Override
    public String aggregateType() {
        return event.getAggregateType();
    }

    @Override
    public String payloadType() {
        return event.getPayloadType();
    }

    @Override
    public String payloadRevision() {
        return event.getPayloadRevision();
    }

    @Override
    public String payloadData() {
        return event.getPayloadData();
    }

    @Override
    public long aggregateSequenceNumber() {
        return event.getAggregateSequenceNumber();
    }

    @Override
    public long timestamp() {
        return event.getTimestamp();
    }

    @Override
    public Object metaData(String key) {
        // A plain map lookup, so a key that is absent gives null.
        return event.getMetaDataMap().get(key);
    }

    @Override
    public int serializedLength() {
        // Equals the byte count writeData and data produce, as both emit the same protobuf
        // encoding; callers can size a buffer from it.
        return event.getSerializedSize();
    }

    @Override
    public void writeData(ByteBuffer buffer) {
        // The buffer needs at least serializedLength bytes remaining, or ByteBuffer.put throws
        // BufferOverflowException.
        buffer.put(event.toByteArray());
    }

    @Override
    public byte[] data() {
        return event.toByteArray();
    }

    @Override
    public boolean isDomainEvent() {
        // Protobuf strings default to empty, so an event with no aggregate id set counts as
        // non-domain.
        return !event.getAggregateIdentifier().isEmpty();
    }
}

/*
 * Wraps a client's JSON node as an EventMessage, reading each field from the node by name on every
 * call and serializing the whole node with the supplied writer. Missing fields read as empty text,
 * except the sequence number, which reads as -1, and the timestamp, which reads as the current
 * time.
 */
package io.obrelia.eventstore.web;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectWriter;

import io.obrelia.eventstore.event.EventMessage;

import java.io.IOException;
import java.nio.ByteBuffer;

public class JsonEventMessage implements EventMessage {

    private final JsonNode jsonNode;
    private final ObjectWriter objectWriter;

    public JsonEventMessage(JsonNode jsonNode, ObjectWriter objectWriter) {
        this.jsonNode = jsonNode;
        this.objectWriter = objectWriter;
    }

    public JsonNode getJsonNode() {
        return jsonNode;
    }

    @Override
    public boolean isDomainEvent() {
        return isAggregateEvent();
    }

    public boolean isAggregateEvent() {
        // Counts as an aggregate event only with a non-empty aggregateId and an
        // aggregateSequenceNumber field present, even if its value is not numeric.
        return jsonNode.has("aggregateId") && !jsonNode.path("aggregateId").asText().isEmpty() && jsonNode.has("aggregateSequenceNumber");
    }

    public String getAggregateId() {
        // Unlike aggregateIdentifier, a missing aggregateId gives null here rather than empty
        // text.
        return jsonNode.path("aggregateId").asText(null);
    }

    @Override
    public String eventIdentifier() {
        return jsonNode.path("identifier").asText();
    }

    @Override
    public String aggregateIdentifier() {
        return jsonNode.path("aggregateId").asText();
    }

    @Override
    public String aggregateType() {
        return jsonNode.path("aggregateType").asText();
    }

    @Override
    public String payloadType() {
        return jsonNode.path("payload").path("type").asText();
    }

    @Override
    public String payloadRevision() {
        return jsonNode.path("payload").path("revision").asText();
    }

    @Override
    public String payloadData() {
        return jsonNode.path("payload").path("data").asText();
    }

    @Override
    public long aggregateSequenceNumber() {
        return jsonNode.path("aggregateSequenceNumber").asLong(-1);
    }

    @Override
    public long timestamp() {
        // A missing timestamp takes the clock at each call, so repeated calls can return different
        // values.
        return jsonNode.path("timestamp").asLong(System.currentTimeMillis());
    }

    @Override
    public void writeData(ByteBuffer buffer) throws IOException {
        // Serializes the node afresh; ByteBuffer.put throws if the buffer lacks room for all the
        // bytes.
        buffer.put(objectWriter.writeValueAsBytes(jsonNode));
    }

    @Override
    public Object metaData(String key) {
        return jsonNode.path("metadata").path(key).asText();
    }

    @Override
    public int serializedLength() {
        // Serializes the node again to measure it, so this length matches what writeData puts only
        // while the node stays unchanged.
        return getBytes(jsonNode).length;
    }

    @Override
    public byte[] data() {
        return getBytes(jsonNode);
    }

    private byte[] getBytes(JsonNode jsonNode) {
        try {
            return objectWriter.writeValueAsBytes(jsonNode);
        } catch (JsonProcessingException e) {
            // The checked failure becomes unchecked so that data and serializedLength need no
            // throws clause.
            throw new RuntimeException("Unable to write jsonNode to bytes. Weird");
        }
    }
}

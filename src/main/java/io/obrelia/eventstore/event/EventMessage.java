/*
 * Read access to one stored event: identity, aggregate position, payload, metadata by key,
 * serialized length and writing into a ByteBuffer, with isDomainEvent telling domain events apart.
 */
package io.obrelia.eventstore.event;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface EventMessage {

    String eventIdentifier();

    String aggregateIdentifier();

    String aggregateType();

    String payloadType();

    String payloadRevision();

    String payloadData();

    long aggregateSequenceNumber();

    long timestamp();

    Object metaData(String key);

    int serializedLength();

    void writeData(ByteBuffer buffer) throws IOException;

    byte[] data();

    boolean isDomainEvent();
}

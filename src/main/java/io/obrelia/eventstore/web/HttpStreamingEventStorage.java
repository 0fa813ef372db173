/*
 * Streams stored events to a client as server-sent events on an asynchronous thread. It walks the
 * segments of the default context, beginning with the segment that holds the given sequence
 * number, and reads each segment from the current connection token onward. An event is sent only
 * when it advances that shared token by compare-and-set. The stream completes once the advanced
 * token no longer falls in a later segment, and ends with an error on an I/O failure. Each event
 * is rendered as JSON, with the payload data embedded as parsed JSON where possible.
 */
package io.obrelia.eventstore.web;

import io.obrelia.eventstore.event.ContextManager;
import io.obrelia.eventstore.event.EventMessage;
import io.obrelia.eventstore.event.EventMessageWithToken;
import io.obrelia.eventstore.event.domainevent.SegmentEventStorage;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@Component
public class HttpStreamingEventStorage {
    private final Logger log = LoggerFactory.getLogger(HttpStreamingEventStorage.class);

    private final SegmentEventStorage segmentEventStorage;
    private final ObjectMapper objectMapper = new ObjectMapper();

    public HttpStreamingEventStorage(SegmentEventStorage segmentEventStorage) {
        this.segmentEventStorage = segmentEventStorage;
    }

    @Async
    public void stream(long fromSequenceNumber, SseEmitter sseEmitter, AtomicLong connectionToken) {
        String context = ContextManager.DEFAULT;

        long segment = segmentEventStorage.getSegmentFor(context, fromSequenceNumber);
        // Starting at -1 makes the loop body run at least once for any non-negative first segment.
        long lastSegment = -1L;

        // Loop segments
        while(segment > lastSegment) {
            lastSegment = segment;

            // Loop events means we can only stop a stream at the segment border
            Iterator<EventMessageWithToken> eventMessagesWithTokens = segmentEventStorage
                    .getEvents(context, segment, connectionToken.get())
                    .iterator();

            while(eventMessagesWithTokens.hasNext()) {
                EventMessageWithToken eventMessageWithToken = eventMessagesWithTokens.next();

                // The token is the next position to send: a matching event is sent and the token
                // moves on, other tokens are skipped. For example, with token 5, event 5 is sent
                // and the token becomes 6, which is also the event id, so a client can resume from
                // it.
                if(connectionToken.compareAndSet(eventMessageWithToken.getToken(), eventMessageWithToken.getToken() + 1)) {
                    try {
                        sseEmitter.send(SseEmitter.event()
                                .id(String.valueOf(eventMessageWithToken.getToken() + 1))
                                .data(getAsJson(eventMessageWithToken.getEventMessage())));
                    } catch (IOException e) {
                        // The emitter is closed with the cause, and the method returns, so no
                        // further segments are read.
                        sseEmitter.completeWithError(e);
                        log.error("i/o error occurred during streaming to client");
                        return;
                    }
                }
            }

            // The segment is recomputed from the advanced token; if it is not greater than the one
            // just read, the loop ends and the stream completes.
            segment = segmentEventStorage.getSegmentFor(context, connectionToken.get());
        }
        sseEmitter.complete();
    }

    private String getAsJson(EventMessage eventMessage) {
        ObjectNode root = objectMapper.createObjectNode();
        root.put("aggregateId", eventMessage.aggregateIdentifier());
        root.put("aggregateSequenceNumber", eventMessage.aggregateSequenceNumber());
        ObjectNode payload = root.putObject("payload");
        payload.set("data", toDataNode(eventMessage.payloadData()));

        return root.toString();
    }

    /**
     * Returns the parsed value when the data is valid JSON, otherwise the raw text. Empty input
     * parses to a missing node and also falls back to text.
     */
    private JsonNode toDataNode(String data) {
        if (data != null) {
            try {
                JsonNode node = objectMapper.readTree(data);
                if (node != null && !node.isMissingNode()) {
                    return node;
                }
            } catch (IOException e) {
                // not a JSON value, sent as text below
            }
        }
        return objectMapper.getNodeFactory().textNode(data);
    }
}

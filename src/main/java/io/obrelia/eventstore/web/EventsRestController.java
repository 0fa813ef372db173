/*
 * REST front for writing and reading events of the default context. append turns each JSON message
 * of a validated request into a protobuf Event, wraps it, and hands all of them in one array to
 * the rate-limited storage. The HTTP response is completed later from that storage future. stream
 * returns an SseEmitter at once and leaves filling it to HttpStreamingEventStorage, starting at
 * the requested token.
 */
package io.obrelia.eventstore.web;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import io.obrelia.eventstore.Event;
import io.obrelia.eventstore.event.ContextManager;
import io.obrelia.eventstore.event.WriteOnlyStorage;
import io.obrelia.eventstore.grpc.ProtobufEventMessage;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;

import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.MediaType;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * Appends JSON events, and streams events from a tracking token as server-sent events.
 */
@RestController
@RequestMapping(EventsRestController.PATH)
public class EventsRestController {

    /**
     * Package-visible so WebConfiguration can register its interceptor on exactly this path.
     */
    static final String PATH = "/v1/events";
    private static final String CONTEXT = ContextManager.DEFAULT;

    private final WriteOnlyStorage writeOnlyStorage;
    private final HttpStreamingEventStorage httpStreamingEventStorage;
    private final ObjectWriter objectWriter;

    /**
     * The qualifier selects the bean named rateLimitedStorage, so appends over HTTP go through
     * that one.
     */
    public EventsRestController(@Qualifier("rateLimitedStorage") WriteOnlyStorage writeOnlyStorage,
                                HttpStreamingEventStorage httpStreamingEventStorage, ObjectMapper objectMapper) {
        this.writeOnlyStorage = writeOnlyStorage;
        this.httpStreamingEventStorage = httpStreamingEventStorage;
        // One writer is made from the injected mapper and passed to every JsonEventMessage of
        // every request.
        this.objectWriter = objectMapper.writer();
    }

    @InitBinder
    public void initBinder(WebDataBinder binder) {
        // Registers the request's own validator with the binder, so @Valid on append runs it. A
        // failure surfaces as MethodArgumentNotValidException, which ErrorHandler answers with 400
        // and the messages.
        binder.addValidators(new AppendEventMessagesRequest.Validator());
    }

    @PostMapping
    public CompletableFuture<AppendEventMessagesResponse> append(@Valid @RequestBody AppendEventMessagesRequest request) {
        // The array keeps the order of the posted messages.
        ProtobufEventMessage[] events = request.getMessages().stream()
                                               .map(message -> new ProtobufEventMessage(toEvent(new JsonEventMessage(message, objectWriter))))
                                               .toArray(ProtobufEventMessage[]::new);
        // Spring MVC holds the request open until the storage future completes; the confirmation
        // is then wrapped in the response, and a failed future becomes the error response.
        return writeOnlyStorage.storeEvents(CONTEXT, events).thenApply(AppendEventMessagesResponse::new);
    }

    @GetMapping(produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    public SseEmitter stream(@RequestParam(defaultValue = "0") long trackingToken) {
        SseEmitter sseEmitter = new SseEmitter();
        // The start token is passed twice: once as a value and once in a new AtomicLong that
        // belongs to this one stream. With the default 0 a client that gives no token is streamed
        // from token 0.
        httpStreamingEventStorage.stream(trackingToken, sseEmitter, new AtomicLong(trackingToken));
        return sseEmitter;
    }

    private static Event toEvent(JsonEventMessage message) {
        Event.Builder event = Event.newBuilder()
                                   .setMessageIdentifier(message.eventIdentifier())
                                   .setAggregateIdentifier(message.aggregateIdentifier())
                                   .setAggregateType(message.aggregateType())
                                   .setAggregateSequenceNumber(message.aggregateSequenceNumber())
                                   .setTimestamp(message.timestamp())
                                   .setPayloadType(message.payloadType())
                                   .setPayloadRevision(message.payloadRevision())
                                   .setPayloadData(message.payloadData());
        // Each field name under metadata becomes one metadata entry, with metaData(key) turned to
        // text by String.valueOf. If the JSON has no metadata object, path gives a missing node
        // with no field names, and nothing is added.
        message.getJsonNode().path("metadata").fieldNames()
               .forEachRemaining(key -> event.putMetaData(key, String.valueOf(message.metaData(key))));
        return event.build();
    }
}

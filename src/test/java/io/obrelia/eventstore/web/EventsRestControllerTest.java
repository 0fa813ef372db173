/*
 * Tests the REST endpoint /v1/events against a full application started on a random HTTP port,
 * with the store port fixed at 18125 for TestClient. Appends posted as JSON and appends made
 * through TestClient must land in one shared sequence of tracking tokens. A GET on the same path
 * returns them as a stream of id and data lines. The other tests check how refusals map to
 * responses. A refusal of mixed aggregates returns 400 with a plain message, and a refusal from
 * storage returns 409 with its code in the ErrorCode header. Storage is a new temporary directory
 * for each context.
 */
package io.obrelia.eventstore.web;

import io.obrelia.eventstore.TestClient;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import static io.obrelia.eventstore.TestClient.event;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"obrelia.eventstore.cluster.enabled=false", "obrelia.eventstore.port=18125"})
@DirtiesContext
class EventsRestControllerTest {

    @Autowired
    private TestRestTemplate http;

    @DynamicPropertySource
    static void storage(DynamicPropertyRegistry registry) throws IOException {
        String folder = Files.createTempDirectory("eventstore").toString();
        registry.add("obrelia.eventstore.storage.folder", () -> folder);
    }

    // TestRestTemplate returns 4xx answers as a ResponseEntity rather than throwing, which lets
    // the refusal tests read status, body and headers.
    private ResponseEntity<String> post(String json) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        return http.postForEntity("/v1/events", new HttpEntity<>(json, headers), String.class);
    }

    @Test
    void appendedEventsAreStreamedWithThoseAppendedOverGrpc() throws Exception {
        // The payload data is a JSON string embedded in the message; the first event in the empty
        // store gets tracking token 1.
        ResponseEntity<String> appended = post("{\"messages\":[{\"aggregateId\":\"cart-1\",\"aggregateSequenceNumber\":0,"
                + "\"payload\":{\"type\":\"CartCreated\",\"data\":\"{\\\"owner\\\":\\\"ann\\\"}\"}}]}");
        assertEquals("{\"trackingToken\":1}", appended.getBody());
        try (TestClient client = new TestClient(18125)) {
            // The cart-2 event appended through TestClient takes token 2, and reading cart-1
            // through the client shows the REST-posted event with its payload type.
            client.append(event("cart-2", 0)).get();
            assertEquals("CartCreated", client.read("cart-1", 0, false).get(0).getPayloadType());
        }

        // Token 0 asks for the stream from the start; each event appears as an id line with its
        // token and a data line, where the stored data string comes back as a JSON object.
        String stream = http.getForObject("/v1/events?trackingToken=0", String.class);

        assertTrue(stream.contains("id:1\ndata:{\"aggregateId\":\"cart-1\",\"aggregateSequenceNumber\":0,\"payload\":{\"data\":{\"owner\":\"ann\"}}}"), stream);
        assertTrue(stream.contains("id:2\ndata:{\"aggregateId\":\"cart-2\""), stream);
    }

    @Test
    void eventsOfTwoAggregatesInOnePostAreRefused() {
        ResponseEntity<String> refused = post("{\"messages\":[{\"aggregateId\":\"a\",\"aggregateSequenceNumber\":0},"
                + "{\"aggregateId\":\"b\",\"aggregateSequenceNumber\":0}]}");

        assertEquals(400, refused.getStatusCodeValue());
        assertEquals("all events must belong to single aggregate in a single POST request", refused.getBody());
    }

    @Test
    void storageRefusalAnswersItsErrorCode() {
        // Aggregate c has no events, so sequence 3 leaves a gap and storage refuses it, mapped to
        // 409 and ES-2000.
        ResponseEntity<String> refused = post("{\"messages\":[{\"aggregateId\":\"c\",\"aggregateSequenceNumber\":3}]}");

        assertEquals(409, refused.getStatusCodeValue());
        assertEquals("ES-2000", refused.getHeaders().getFirst("ErrorCode"));
    }
}

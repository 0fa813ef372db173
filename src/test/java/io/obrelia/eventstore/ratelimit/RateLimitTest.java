/*
 * Starts the whole application on a random HTTP port with the rate-limit window shortened to one
 * second. The test then spends the allowance and checks that both ways of appending refuse the
 * next event with error code ES-2002. TestClient connects to the store port, which is fixed at
 * 18127 in the properties. The REST call goes through the injected TestRestTemplate. Both refusals
 * rely on falling inside the same one-second window as the burst.
 */
package io.obrelia.eventstore.ratelimit;

import io.obrelia.eventstore.Event;
import io.obrelia.eventstore.TestClient;

import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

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

import static io.obrelia.eventstore.TestClient.errorCode;
import static io.obrelia.eventstore.TestClient.event;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * No licence: 10 events per second; a window of one second holds 10 events.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"obrelia.eventstore.cluster.enabled=false", "obrelia.eventstore.port=18127",
                "obrelia.rateLimiting.window=PT1S"})
@DirtiesContext
class RateLimitTest {

    // Bound by Spring Boot to the random HTTP port chosen for this context.
    @Autowired
    private TestRestTemplate http;

    @DynamicPropertySource
    static void storage(DynamicPropertyRegistry registry) throws IOException {
        // A new temporary directory per context means the aggregate burst starts with no events,
        // so sequence 0 is accepted.
        String folder = Files.createTempDirectory("eventstore").toString();
        registry.add("obrelia.eventstore.storage.folder", () -> folder);
    }

    @Test
    void appendsPastTheRateAreRefused() throws Exception {
        try (TestClient client = new TestClient(18127)) {
            // Thirty events for aggregate burst, sequences 0 to 29, go in one append; the test
            // counts on this batch using up the window's allowance. The ten-second get makes a
            // hung call fail instead of blocking.
            client.append(IntStream.range(0, 30).mapToObj(sequence -> event("burst", sequence)).toArray(Event[]::new))
                  .get(10, TimeUnit.SECONDS);

            // Sequence 30 follows on directly, so the refusal cannot come from a sequence
            // conflict; the failed future throws ExecutionException, and errorCode reads the code
            // out of it.
            ExecutionException refused = assertThrows(ExecutionException.class,
                                                      () -> client.append(event("burst", 30)).get(10, TimeUnit.SECONDS));
            assertEquals("ES-2002", errorCode(refused));
        }
        // The REST path must report the same limit right after, as HTTP 429 with the code in the
        // ErrorCode header.
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        ResponseEntity<String> refused = http.postForEntity("/v1/events", new HttpEntity<>(
                "{\"messages\":[{\"aggregateId\":\"burst\",\"aggregateSequenceNumber\":30}]}", headers), String.class);
        assertEquals(429, refused.getStatusCodeValue());
        assertEquals("ES-2002", refused.getHeaders().getFirst("ErrorCode"));
    }
}

/*
 * Decides whether a presented token belongs to any stored application. It hashes the token with
 * SHA-256 and compares the lowercase hex digest against each application's stored hash. hash is
 * static so the REST layer can hash a token the same way before storing it, which keeps stored and
 * presented hashes comparable.
 */
package io.obrelia.eventstore;

import io.obrelia.eventstore.application.ApplicationController;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * With access control on, a presented token is accepted when an application holds its hash.
 */
@Component
public class EventStoreAccessController {

    private final ApplicationController applicationController;

    /**
     * Defaults to false when the property is absent, so access control stays off unless
     * configured.
     */
    @Value("${obrelia.eventstore.accesscontrol.enabled:false}")
    private boolean accessControl;

    public EventStoreAccessController(ApplicationController applicationController) {
        this.applicationController = applicationController;
    }

    public boolean isAccessControl() {
        return accessControl;
    }

    public boolean isValidToken(String token) {
        // Hashes once, then scans every application. An empty application list rejects every
        // token, and a null token throws from getBytes.
        String hashedToken = hash(token);
        return applicationController.getApplications().stream()
                                    .anyMatch(application -> hashedToken.equals(application.getHashedToken()));
    }

    public static String hash(String token) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                                                         .digest(token.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 must be present on every Java platform, so this is not expected to be
            // reached; wrapping it unchecked spares callers a checked exception.
            throw new IllegalStateException(e);
        }
    }
}

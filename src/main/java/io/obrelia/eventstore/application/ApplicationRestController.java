/*
 * Exposes the applications over HTTP under /v1/applications and forwards changes to
 * ApplicationController, which saves them and notifies its listeners. The token in a request is
 * hashed before it reaches the entity, and the entity hides the hash from JSON, so the list
 * returns neither the plain nor the hashed token.
 */
package io.obrelia.eventstore.application;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.obrelia.eventstore.EventStoreAccessController;
import io.obrelia.eventstore.application.jpa.Application;
import io.obrelia.eventstore.application.jpa.ApplicationRole;

import java.util.ArrayList;
import java.util.List;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Lists, adds or changes, and deletes the applications that may call the event store.
 */
@RestController
@RequestMapping(ApplicationRestController.PATH)
public class ApplicationRestController {

    public static final String PATH = "/v1/applications";

    private final ApplicationController applicationController;

    public ApplicationRestController(ApplicationController applicationController) {
        this.applicationController = applicationController;
    }

    @GetMapping
    public List<Application> list() {
        return applicationController.getApplications();
    }

    /**
     * Adds the application, or changes the one of the same name; only the hash of its token is kept.
     */
    @PostMapping
    public void save(@RequestBody ApplicationRequest request) {
        // A missing token stays null and makes hash throw. Roles default to an empty list, but an
        // explicit null in the JSON replaces that list and toArray then throws.
        applicationController.synchronize(new Application(request.name, request.description,
                                                          EventStoreAccessController.hash(request.token),
                                                          request.roles.toArray(new ApplicationRole[0])));
    }

    @DeleteMapping("/{name}")
    public void delete(@PathVariable String name) {
        // Deleting an unknown name returns normally.
        applicationController.delete(name);
    }

    static class ApplicationRequest {
        @JsonProperty
        private String name;
        @JsonProperty
        private String description;
        @JsonProperty
        private String token;
        @JsonProperty
        private List<ApplicationRole> roles = new ArrayList<>();
    }
}

/*
 * JPA entity keyed by name. Its roles are an element collection fetched eagerly, so they load
 * together with the entity.
 */
package io.obrelia.eventstore.application.jpa;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;

/**
 * An application that may call the event store with its token; only the hash of the token is kept.
 */
@Entity
public class Application {
    @Id
    private String name;
    private String description;
    private String hashedToken;
    @ElementCollection(fetch = FetchType.EAGER)
    private List<ApplicationRole> roles = new ArrayList<>();

    /**
     * No-argument constructor for JPA.
     */
    public Application() {
    }

    public Application(String name, String description, String hashedToken, ApplicationRole... roles) {
        this.name = name;
        this.description = description;
        this.hashedToken = hashedToken;
        // Copies the varargs array into an ArrayList, because the list from Arrays.asList alone is
        // fixed-size.
        this.roles = new ArrayList<>(Arrays.asList(roles));
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Left out of JSON output, so REST responses do not carry the hash.
     */
    @JsonIgnore
    public String getHashedToken() {
        return hashedToken;
    }

    public List<ApplicationRole> getRoles() {
        return roles;
    }
}

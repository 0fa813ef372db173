package io.obrelia.eventstore.application;

import io.obrelia.eventstore.application.jpa.Application;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * JPA repository for Application entities, keyed by name.
 */
public interface ApplicationRepository extends JpaRepository<Application, String> {
}

/*
 * Spring Data JPA repository giving CRUD and query access to Safepoint entities keyed by String.
 */
package io.obrelia.eventstore.cluster;

import io.obrelia.eventstore.cluster.jpa.Safepoint;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SafepointRepository extends JpaRepository<Safepoint, String> {
}

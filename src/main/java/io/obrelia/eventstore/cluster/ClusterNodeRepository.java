/*
 * Spring Data JPA repository giving CRUD and query access to ClusterNode entities keyed by String.
 */
package io.obrelia.eventstore.cluster;

import io.obrelia.eventstore.cluster.jpa.ClusterNode;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ClusterNodeRepository extends JpaRepository<ClusterNode, String> {
}

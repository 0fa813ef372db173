/*
 * JPA entity for one cluster node, keyed by node name, with two host names and three ports. It is
 * a plain value holder: fields are set only through the constructor, and the no-argument
 * constructor exists for JPA.
 */
package io.obrelia.eventstore.cluster.jpa;

import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * A known node of the cluster, kept so that the nodes are known again after a restart.
 */
@Entity
public class ClusterNode {
    @Id
    private String name;
    private String hostName;
    private String internalHostName;
    private int grpcPort;
    private int grpcInternalPort;
    private int httpPort;

    public ClusterNode() {
    }

    /**
     * Ports are stored as given, with no range check.
     */
    public ClusterNode(String name, String hostName, String internalHostName, int grpcPort, int grpcInternalPort, int httpPort) {
        this.name = name;
        this.hostName = hostName;
        this.internalHostName = internalHostName;
        this.grpcPort = grpcPort;
        this.grpcInternalPort = grpcInternalPort;
        this.httpPort = httpPort;
    }

    public String getName() {
        return name;
    }

    public String getHostName() {
        return hostName;
    }

    public String getInternalHostName() {
        return internalHostName;
    }

    public int getGrpcPort() {
        return grpcPort;
    }

    public int getGrpcInternalPort() {
        return grpcInternalPort;
    }

    public int getHttpPort() {
        return httpPort;
    }
}

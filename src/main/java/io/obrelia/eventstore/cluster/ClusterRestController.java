/*
 * HTTP facade over ClusterController under /v1/cluster. status builds an ordered map from the
 * controller's view of this node, the master, every node, and its status. join forwards the
 * internal host and port of another node, and delete asks the controller to remove a node by name.
 * It holds no state of its own.
 */
package io.obrelia.eventstore.cluster;

import io.obrelia.eventstore.grpc.cluster.ClusterController;
import io.obrelia.eventstore.grpc.internal.NodeInfo;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Joins this node to a cluster, shows the cluster, and deletes a node from it.
 */
@RestController
@RequestMapping("/v1/cluster")
public class ClusterRestController {

    private final ClusterController clusterController;

    public ClusterRestController(ClusterController clusterController) {
        this.clusterController = clusterController;
    }

    @GetMapping
    public Map<String, Object> status() {
        // LinkedHashMap keeps insertion order, so the JSON shows me, master, nodes and status in
        // that order.
        Map<String, Object> status = new LinkedHashMap<>();
        // getMaster may return null; master is then shown as null instead of failing.
        NodeInfo master = clusterController.getMaster();
        status.put("me", clusterController.getMe().getNodeName());
        status.put("master", master == null ? null : master.getNodeName());
        status.put("nodes", clusterController.getNodes().stream().map(ClusterRestController::describe).collect(Collectors.toList()));
        status.put("status", clusterController.status());
        return status;
    }

    /**
     * Joins the cluster of the node at the given internal host name and port.
     */
    @PostMapping
    public void join(@RequestBody Map<String, Object> node) {
        // Expects internalHostName as a string and internalPort as any JSON number. A missing port
        // throws NullPointerException and a wrong type throws ClassCastException, both before
        // joinCluster is called.
        clusterController.joinCluster((String) node.get("internalHostName"), ((Number) node.get("internalPort")).intValue());
    }

    @DeleteMapping("/{name}")
    public void delete(@PathVariable String name) {
        clusterController.sendDeleteNode(name);
    }

    /**
     * Copies the node fields into an ordered map, so the JSON layout and key names are set here
     * rather than by NodeInfo.
     */
    private static Map<String, Object> describe(NodeInfo node) {
        Map<String, Object> description = new LinkedHashMap<>();
        description.put("name", node.getNodeName());
        description.put("hostName", node.getHostName());
        description.put("internalHostName", node.getInternalHostName());
        description.put("grpcPort", node.getGrpcPort());
        description.put("grpcInternalPort", node.getGrpcInternalPort());
        description.put("httpPort", node.getHttpPort());
        return description;
    }
}

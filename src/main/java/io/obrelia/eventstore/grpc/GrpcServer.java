/*
 * Spring component that builds, starts and stops up to two gRPC servers around the injected
 * BindableService beans. The constructor sorts services by package: those whose class is in
 * io.obrelia.eventstore.grpc.internal go to the internal list, and all others go to the external
 * list. init runs after construction. It binds the external services on the event store port with
 * per-service interceptors and adds TLS when enabled. Only in clustered mode does it build a
 * second server for the internal services on the internal port. It then calls start; stop runs
 * when the bean is destroyed.
 */
package io.obrelia.eventstore.grpc;

import io.obrelia.eventstore.EventStoreAccessController;
import io.obrelia.eventstore.GrpcConfiguration;
import io.obrelia.eventstore.SslConfiguration;
import io.obrelia.eventstore.grpc.cluster.ClusterConfiguration;
import io.obrelia.eventstore.grpc.interceptors.AuthenticationInterceptor;
import io.obrelia.eventstore.grpc.interceptors.InternalAuthenticationInterceptor;
import io.obrelia.eventstore.grpc.interceptors.MasterSlaveInterceptor;
import io.grpc.BindableService;
import io.grpc.Server;
import io.grpc.ServerBuilder;
import io.grpc.ServerInterceptor;
import io.grpc.ServerInterceptors;
import io.grpc.netty.NettyServerBuilder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GrpcServer {

    private Server server;
    private Server internalServer;

    private final List<BindableService> internalServices;
    private final List<BindableService> externalServices;
    private final GrpcConfiguration configuration;
    private final EventStoreAccessController accessController;
    private final ClusterConfiguration clusterConfiguration;
    private final SslConfiguration sslConfiguration;

    @Autowired
    public GrpcServer(List<BindableService> services, GrpcConfiguration configuration,
                      EventStoreAccessController accessController,
                      ClusterConfiguration clusterConfiguration,
                      SslConfiguration sslConfiguration) {
        // The match is on the exact package, so the two lists are disjoint and together cover
        // every service. A class in a subpackage of internal lands in the external list.
        this.internalServices = services.stream().filter(service -> service.getClass().getPackage().equals(Package.getPackage("io.obrelia.eventstore.grpc.internal"))).collect(Collectors.toList());
        this.externalServices = services.stream().filter(service -> !service.getClass().getPackage().equals(Package.getPackage("io.obrelia.eventstore.grpc.internal"))).collect(Collectors.toList());
        this.configuration = configuration;
        this.accessController = accessController;
        this.clusterConfiguration = clusterConfiguration;
        this.sslConfiguration = sslConfiguration;
    }

    @PostConstruct
    public void init() throws IOException {
        NettyServerBuilder serverBuilder = NettyServerBuilder.forPort(configuration.getEventStorePort());
        externalServices.forEach(bindableService -> addExternalService(serverBuilder, bindableService));
        // With SSL on, the external server serves TLS from the configured certificate chain and
        // private key files.
        if (sslConfiguration.isSslEnabled()) {
            serverBuilder.useTransportSecurity(new File(sslConfiguration.getCertChainFile()), new File(sslConfiguration.getPrivateKeyFile()));
        }
        server = serverBuilder.build();
        // Without clustering, internalServer stays null, and both start and stop check for that.
        if (clusterConfiguration.isClustered()) {
            ServerBuilder internalServerBuilder = ServerBuilder.forPort(clusterConfiguration.getEventStoreInternalPort());
            internalServices.forEach(bindableService -> addService(internalServerBuilder, bindableService));
            if (sslConfiguration.isSslEnabled()) {
                internalServerBuilder.useTransportSecurity(new File(sslConfiguration.getInternalCertChainFile()), new File(sslConfiguration.getPrivateKeyFile()));
            }
            internalServer = internalServerBuilder.build();
        } else {
            internalServer = null;
        }
        start();
    }

    private void addExternalService(ServerBuilder serverBuilder, BindableService bindableService) {
        List<ServerInterceptor> interceptors = new ArrayList<>();
        // In clustered mode every external service except ClusterImpl gets a
        // MasterSlaveInterceptor.
        if(clusterConfiguration.isClustered() && !bindableService.getClass().equals(ClusterImpl.class)) {
            interceptors.add(new MasterSlaveInterceptor(clusterConfiguration));
        }
        // ServerInterceptors.intercept runs the last interceptor in the list first, so when both
        // are added, AuthenticationInterceptor sees a call before MasterSlaveInterceptor. With an
        // empty list, the service is bound unwrapped.
        if (accessController.isAccessControl()) {
            interceptors.add(new AuthenticationInterceptor(accessController));
        }
        serverBuilder.addService(ServerInterceptors.intercept(bindableService, interceptors));
    }

    private void addService(ServerBuilder serverBuilder, BindableService bindableService) {
        // Internal services are wrapped only when access control is on, and their interceptor is
        // configured from the cluster configuration, not from the access controller.
        if (accessController.isAccessControl()) {

            serverBuilder.addService(ServerInterceptors.intercept(bindableService, new ServerInterceptor[]{new InternalAuthenticationInterceptor(clusterConfiguration)}));
        } else {
            serverBuilder.addService(bindableService);
        }
    }

    public void start() throws IOException {
        // The external server starts first, and an IOException here, for example a port already in
        // use, propagates straight out of init.
        this.server.start();
        try {
            if (internalServer != null) internalServer.start();
        } catch (IOException e) {
            // A failed start runs no destroy method, so the external server is stopped here.
            server.shutdownNow();
            throw e;
        }
    }

    @PreDestroy
    public void stop() throws InterruptedException {
        // In-flight calls get a moment to end; streams that clients keep open are then cancelled.
        // The streams to the replicas on the internal server only end when a side goes, so they
        // are cancelled at once. The external server stops before the internal one.
        server.shutdown();
        // The no-argument awaitTermination blocks until the forced shutdown has finished.
        if (!server.awaitTermination(2, TimeUnit.SECONDS)) server.shutdownNow().awaitTermination();
        if( internalServer != null ) internalServer.shutdownNow().awaitTermination();

    }

}

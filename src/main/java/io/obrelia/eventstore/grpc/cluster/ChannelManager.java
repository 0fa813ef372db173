/*
 * Hands out one gRPC channel per cluster node, keyed by node name and cached in a concurrent map.
 * getChannel opens a channel through openChannel on first use and replaces a cached one once it is
 * shut down or terminated. openChannel picks TLS or plaintext from the SSL configuration, and with
 * TLS the internal certificate chain file is the trust material. finalize shuts down every cached
 * channel at once.
 */
package io.obrelia.eventstore.grpc.cluster;

import io.obrelia.eventstore.SslConfiguration;
import io.obrelia.eventstore.grpc.internal.NodeInfo;
import io.grpc.Channel;
import io.grpc.ManagedChannel;
import io.grpc.netty.GrpcSslContexts;
import io.grpc.netty.NettyChannelBuilder;
import io.netty.handler.ssl.SslContext;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChannelManager {


    private final Logger log = LoggerFactory.getLogger(ChannelManager.class);
    /**
     * Keyed by node name, so a node's host and port are read only when a channel is first created
     * for that name.
     */
    private final Map<String, ManagedChannel> clusterManagerChannels = new ConcurrentHashMap<>();
    private final SslConfiguration sslConfiguration;

    public ChannelManager(SslConfiguration sslConfiguration) {
        this.sslConfiguration = sslConfiguration;
    }

    public Channel getChannel(NodeInfo nodeInfo) {
        String nodeKey = nodeInfo.getNodeName();
        // computeIfAbsent makes creation atomic per key, so concurrent first calls for one node
        // share a single channel.
        ManagedChannel channel = clusterManagerChannels.computeIfAbsent(nodeKey, key -> openChannel(nodeInfo.getInternalHostName(),
                nodeInfo.getGrpcInternalPort()));
        if( channel.isShutdown() || channel.isTerminated()) {
            log.debug("Connection to {}:{} lost, reconnecting", nodeInfo.getInternalHostName(), nodeInfo.getGrpcInternalPort());
            // Removing the dead entry lets the recursive call reach computeIfAbsent again and open
            // a fresh channel to the same host and port.
            clusterManagerChannels.remove(nodeKey);
            return getChannel(nodeInfo);
        } else {
            log.debug("Got channel for connection to {}:{}, channel = {}", nodeInfo.getInternalHostName(), nodeInfo.getGrpcInternalPort(), channel);
            return channel;
        }
    }

    /**
     * Forcefully shuts down all open channels.
     */
    @Override
    protected void finalize() throws Throwable {
        clusterManagerChannels.values().forEach(ManagedChannel::shutdownNow);
        super.finalize();
    }

    public ManagedChannel openChannel(String clusterNodeInternalHostName, int internalGrpcPort) {
        NettyChannelBuilder builder = NettyChannelBuilder.forAddress(clusterNodeInternalHostName, internalGrpcPort);
        // With SSL on, the certificate chain file is used to trust the server's certificate; with
        // SSL off the channel sends plaintext.
        if( sslConfiguration.isSslEnabled()) {
            try {
                SslContext sslContext = GrpcSslContexts.forClient().trustManager(new File(sslConfiguration.getInternalCertChainFile())).build();
                builder.sslContext(sslContext);
            } catch (SSLException e) {
                e.printStackTrace();
            }
        } else {
            builder.usePlaintext();
        }

        return builder.build();
    }

}

package io.obrelia.eventstore.grpc.internal;

import com.google.protobuf.MessageOrBuilder;

/**
 * Read access shared by the message and its builder, so code can read fields from either one.
 */
public interface GetTransactionsRequestOrBuilder extends
        MessageOrBuilder {

    /**
     * <code>int64 tracking_token = 1;</code>
     */
    long getTrackingToken();

    /**
     * <code>int64 number_of_permits = 2;</code>
     */
    long getNumberOfPermits();

    /**
     * <code>.io.obrelia.eventstore.grpc.internal.NodeInfo requester = 3;</code>
     */
    boolean hasRequester();
    /**
     * <code>.io.obrelia.eventstore.grpc.internal.NodeInfo requester = 3;</code>
     */
    NodeInfo getRequester();
    /**
     * <code>.io.obrelia.eventstore.grpc.internal.NodeInfo requester = 3;</code>
     */
    NodeInfoOrBuilder getRequesterOrBuilder();

    /**
     * <code>bool restart = 4;</code>
     */
    boolean getRestart();
}

package io.obrelia.eventstore.grpc;

import com.google.protobuf.MessageOrBuilder;

/**
 * Read-only view shared by the immutable message and its builder.
 */
public interface GetEventsRequestOrBuilder extends
    MessageOrBuilder {

  /**
   * <code>int64 tracking_token = 1;</code>
   */
  long getTrackingToken();

  /**
   * <code>int64 number_of_permits = 2;</code>
   */
  long getNumberOfPermits();
}

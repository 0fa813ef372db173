/*
 * Client-side interceptor for node-to-node calls: each call is wrapped so the InternalToken header
 * is set when the call starts, under the same key that InternalAuthenticationInterceptor reads on
 * the receiving side.
 */
package io.obrelia.eventstore.grpc.cluster;

import io.obrelia.eventstore.grpc.GrpcMetadataKeys;
import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.ForwardingClientCall;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;

/**
 * Adds the configured internal token to every call to another node.
 */
public class InternalTokenAddingInterceptor implements ClientInterceptor {

    private final String internalToken;

    public InternalTokenAddingInterceptor(String internalToken) {
        this.internalToken = internalToken;
    }

    @Override
    public <ReqT, RespT> ClientCall<ReqT, RespT> interceptCall(MethodDescriptor<ReqT, RespT> method,
                                                               CallOptions callOptions, Channel next) {
        return new ForwardingClientCall.SimpleForwardingClientCall<ReqT, RespT>(next.newCall(method, callOptions)) {
            @Override
            public void start(Listener<RespT> responseListener, Metadata headers) {
                // With no token configured the header is left out, and
                // InternalAuthenticationInterceptor on the receiving node refuses a call without
                // it.
                if (internalToken != null) {
                    headers.put(GrpcMetadataKeys.INTERNAL_TOKEN_KEY, internalToken);
                }
                // Headers must be filled before start is forwarded, since start sends them.
                super.start(responseListener, headers);
            }
        };
    }
}

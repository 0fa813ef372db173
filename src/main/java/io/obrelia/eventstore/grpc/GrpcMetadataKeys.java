/*
 * Three gRPC metadata header keys with ASCII string values: an access token, an internal token and
 * an error code.
 */
package io.obrelia.eventstore.grpc;

import io.grpc.Metadata;

public interface GrpcMetadataKeys {
    Metadata.Key<String> TOKEN_KEY = Metadata.Key.of("Access-Token", Metadata.ASCII_STRING_MARSHALLER);
    Metadata.Key<String> INTERNAL_TOKEN_KEY = Metadata.Key.of("InternalToken", Metadata.ASCII_STRING_MARSHALLER);
    Metadata.Key<String> ERROR_CODE_KEY = Metadata.Key.of("ErrorCode", Metadata.ASCII_STRING_MARSHALLER);
}

/*
 * Reads the TLS switch and three file paths from properties, with TLS off by default.
 */
package io.obrelia.eventstore;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * TLS for the external and internal gRPC ports; the files are PEM files on the local filesystem.
 */
@Component
public class SslConfiguration {

    @Value("${obrelia.eventstore.ssl.enabled:false}")
    private boolean sslEnabled;

    /**
     * #{null} makes the default a real null rather than an empty string. Each file path is null
     * when unset, so callers must check for null before opening it.
     */
    @Value("${obrelia.eventstore.ssl.certChainFile:#{null}}")
    private String certChainFile;

    @Value("${obrelia.eventstore.ssl.privateKeyFile:#{null}}")
    private String privateKeyFile;

    @Value("${obrelia.eventstore.ssl.internalCertChainFile:#{null}}")
    private String internalCertChainFile;

    public boolean isSslEnabled() {
        return sslEnabled;
    }

    public String getCertChainFile() {
        return certChainFile;
    }

    public String getPrivateKeyFile() {
        return privateKeyFile;
    }

    public String getInternalCertChainFile() {
        return internalCertChainFile;
    }
}

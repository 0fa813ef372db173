package io.obrelia.eventstore.licensing;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Reads the licence file named by the system property obrelia.eventstore.license, or else by the
 * environment variable OBRELIA_EVENTSTORE_LICENSE.
 */
public class LicensePropertyReader {

    static final String LICENSE_PROPERTY = "obrelia.eventstore.license";
    static final String LICENSE_ENVIRONMENT_VARIABLE = "OBRELIA_EVENTSTORE_LICENSE";

    /**
     * Returns null when no licence file is named.
     */
    public Properties readLicenseProperties() {
        String file = System.getProperty(LICENSE_PROPERTY, System.getenv(LICENSE_ENVIRONMENT_VARIABLE));
        if (file == null || file.isEmpty()) {
            return null;
        }
        try (Reader reader = Files.newBufferedReader(Paths.get(file))) {
            Properties properties = new Properties();
            properties.load(reader);
            return properties;
        } catch (IOException e) {
            throw new LicenseException("Cannot read license file " + file, e);
        }
    }
}

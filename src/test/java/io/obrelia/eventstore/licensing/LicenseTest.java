/*
 * Checks that the application refuses to start when the license file it is pointed at has expired
 * or names another product. Each test goes through startWith, which writes the properties into the
 * JUnit temporary folder and sets the system property to that file. It then expects the start to
 * throw and digs the LicenseException out of the exception chain so its message can be compared.
 * noLicense removes the property after every test.
 */
package io.obrelia.eventstore.licensing;

import io.obrelia.eventstore.EventStoreApplication;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.builder.SpringApplicationBuilder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class LicenseTest {

    @TempDir
    Path folder;

    @AfterEach
    void noLicense() {
        // System properties are JVM-wide, so leaving this set would make any later start in the
        // same JVM read this test's license file.
        System.clearProperty("obrelia.eventstore.license");
    }

    private LicenseException startWith(String license) throws Exception {
        Path file = Files.writeString(folder.resolve("license.properties"), license);
        System.setProperty("obrelia.eventstore.license", file.toString());
        // The cluster is off, the store port is fixed, server.port=0 lets Spring pick a free HTTP
        // port, and storage goes into the temporary folder.
        Exception failure = assertThrows(Exception.class, () -> new SpringApplicationBuilder(EventStoreApplication.class).run(
                "--obrelia.eventstore.cluster.enabled=false", "--obrelia.eventstore.port=18126", "--server.port=0",
                "--obrelia.eventstore.storage.folder=" + folder));
        Throwable cause = failure;
        // Spring wraps startup failures, so the loop follows getCause; with no LicenseException in
        // the chain it ends in a NullPointerException.
        while (!(cause instanceof LicenseException)) {
            cause = cause.getCause();
        }
        return (LicenseException) cause;
    }

    @Test
    void expiredLicenseStopsTheStart() throws Exception {
        LicenseException refused = startWith("product=ObreLia Event Store\nexpiry_date=2020-01-31\n"
                + "capacity.eps=1000\ncapacity.eps.window=PT1M\n");

        assertEquals("License has expired on 2020-01-31", refused.getMessage());
    }

    @Test
    void licenseForAnotherProductStopsTheStart() throws Exception {
        // The expiry lies far ahead, so only the product check can refuse this license.
        LicenseException refused = startWith("product=Another Product\nexpiry_date=2999-01-31\n"
                + "capacity.eps=1000\ncapacity.eps.window=PT1M\n");

        assertEquals("License is not for this product", refused.getMessage());
    }
}

/*
 * Unchecked exception for licence problems, with factories for two fixed refusals: a licence that
 * has expired, whose message carries the expiry date, and a licence for another product.
 */
package io.obrelia.eventstore.licensing;

import java.time.LocalDate;

public class LicenseException extends RuntimeException {

    public LicenseException(String message) {
        super(message);
    }

    public LicenseException(String message, Throwable cause) {
        super(message, cause);
    }

    public static LicenseException expired(LocalDate expiryDate) {
        return new LicenseException("License has expired on " + expiryDate);
    }

    public static LicenseException wrongProduct() {
        return new LicenseException("License is not for this product");
    }
}

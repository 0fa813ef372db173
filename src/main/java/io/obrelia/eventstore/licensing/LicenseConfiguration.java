/*
 * Builds a single LicenseConfiguration lazily on the first getInstance call, from license
 * properties. Without properties it falls back to 10 events per second over a five-minute window
 * with no expiry date. With properties it parses the capacity, the window as an ISO-8601 duration
 * and the expiry date. It throws if the license has expired or names a different product.
 */
package io.obrelia.eventstore.licensing;

import java.time.Duration;
import java.time.LocalDate;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LicenseConfiguration {

    private static final Logger log = LoggerFactory.getLogger(LicenseConfiguration.class);

    private static LicenseConfiguration instance;

    public static LicenseConfiguration getInstance() {
        if (instance == null) {
            Properties properties = new LicensePropertyReader().readLicenseProperties();
            if (properties == null) {
                log.warn("License property not specified - rate limit will be 10 events per second in a window of 5 minutes");
                // no license: rate limit to 10 events per second, 5 minute rate limit window
                instance = new LicenseConfiguration(10, Duration.ofMinutes(5), null);
            } else {
                // A missing or malformed property makes the parsing throw, so the call fails and
                // instance stays null.
                LicenseConfiguration licensed = new LicenseConfiguration(Integer.valueOf(properties.getProperty("capacity.eps")),
                        Duration.parse(properties.getProperty("capacity.eps.window")),
                        LocalDate.parse(properties.getProperty("expiry_date")));
                // The expiry day itself still counts as valid. Because instance is assigned only
                // when both checks pass, a failed call leaves it null and the next call reads the
                // properties again.
                if (LocalDate.now().isAfter(licensed.expiryDate)) {
                    throw LicenseException.expired(licensed.expiryDate);
                } else if (!"ObreLia Event Store".equals(properties.getProperty("product"))) {
                    throw LicenseException.wrongProduct();
                } else {
                    instance = licensed;
                    log.info("Licensed capacity is " + instance.rate + " events per second.");
                    log.info("Licensed rate limit window " + instance.rateWindow);
                    log.info("License expiry date is " + instance.expiryDate);
                }
            }
        }

        return instance;
    }

    private final int rate;
    private final Duration rateWindow;
    /**
     * Null when no license properties were found.
     */
    private final LocalDate expiryDate;

    LicenseConfiguration(int rate, Duration rateWindow, LocalDate expiryDate) {
        this.rate = rate;
        this.rateWindow = rateWindow;
        this.expiryDate = expiryDate;
    }

    public int getRate() {
        return rate;
    }

    public Duration getRateWindow() {
        return rateWindow;
    }

    public LocalDate getExpiryDate() {
        return expiryDate;
    }
}

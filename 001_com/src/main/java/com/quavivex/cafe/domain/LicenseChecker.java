/*
 * Logs one info-level message declaring an unlimited license, synchronized on the class.
 */
package com.quavivex.cafe.domain;

import com.quavivex.cafe.utils.CafeLoggers;

import org.slf4j.Logger;

final class LicenseChecker {
    private static final transient Logger LOG = CafeLoggers.DDS;

    static synchronized void logUnlimitedLicense() {
        LOG.info("Unlimited license software.");
    }

}

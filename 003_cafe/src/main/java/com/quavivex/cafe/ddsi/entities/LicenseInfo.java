/*
 * Provides one synchronized helper that writes a debug message about an unlimited license to the
 * license logger.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.utils.LoggerHolder;

import org.slf4j.Logger;

final class LicenseInfo {
    private static final transient Logger LOG = LoggerHolder.licenseLogger;

    static synchronized void logUnlimitedLicense() {
        LOG.debug("Unlimited license software.");
    }

}

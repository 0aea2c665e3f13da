/*
 * Writes one fixed debug line to the root logger, holding the class lock while it does.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.utils.Loggers;

import org.slf4j.Logger;

final class LicenseChecker {

    private static final transient Logger LOG = Loggers.rootLogger;

    static synchronized void logLicense() {
        LOG.debug("Unlimited license software.");
    }
}

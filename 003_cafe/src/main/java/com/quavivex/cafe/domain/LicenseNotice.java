/*
 * Writes one info-level line to the shared cafe logger stating that the software is
 * unlimited-license.
 */
package com.quavivex.cafe.domain;

import com.quavivex.cafe.utils.CafeLogs;

import org.slf4j.Logger;

final class LicenseNotice {
    private static final transient Logger LOG = CafeLogs.LOG;

    static synchronized void announceUnlimitedLicense() {
        LOG.info("Unlimited license software.");
    }
}

/*
 * Logs a fixed unlimited-license info message to the main logger, synchronized on the class.
 */
package com.quavivex.cafe.domain;

import com.quavivex.cafe.utils.CafeLoggers;

import org.slf4j.Logger;

final class LicenseLogger {

	private final static transient Logger LOG = CafeLoggers.mainLogger;

	static synchronized void logUnlimitedLicense() {
		LOG.info("Unlimited license software.");
	}

}

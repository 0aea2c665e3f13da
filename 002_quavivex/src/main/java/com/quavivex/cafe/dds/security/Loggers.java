/*
 * Holds the security layer's loggers: one under the base name, and one child name each for
 * authentication, access control, cryptography and data tagging. Each area's level can then be set
 * separately beneath the shared parent.
 */
package com.quavivex.cafe.dds.security;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Loggers {
	private static final String SECURITY = "cafe.ddsi.security";

	public static final Logger LOGGER_SECURITY = LoggerFactory.getLogger(SECURITY);
	
    public static final Logger LOGGER_AUTHENTICATION = LoggerFactory.getLogger(SECURITY + ".auth");
    public static final Logger LOGGER_ACCESS_CONTROL = LoggerFactory.getLogger(SECURITY + ".access");
    public static final Logger LOGGER_CRYPTO = LoggerFactory.getLogger(SECURITY + ".crypto");
    public static final Logger LOGGER_DATA_TAGGING = LoggerFactory.getLogger(SECURITY + ".tag");

}

/*
 * Creates the security loggers once, at class load: a root logger named "cafe.ddsi.security" and
 * one per subsystem whose names extend that root, so logging can be set per subsystem or for all
 * security output by the shared prefix.
 */
package com.quavivex.cafe.dds.security;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SecurityLoggers {
	private static final String SECURITY_LOGGER_NAME = "cafe.ddsi.security";
	
	public static final Logger SECURITY;
	public static final Logger AUTH;
	public static       Logger ACCESS;
	public static final Logger CRYPTO;
	public static       Logger TAG;
	
	static{
		SECURITY = LoggerFactory.getLogger(SECURITY_LOGGER_NAME);
		AUTH     = LoggerFactory.getLogger(SECURITY_LOGGER_NAME+".auth");
		ACCESS   = LoggerFactory.getLogger(SECURITY_LOGGER_NAME+".access");
		CRYPTO   = LoggerFactory.getLogger(SECURITY_LOGGER_NAME+".crypto");
		TAG      = LoggerFactory.getLogger(SECURITY_LOGGER_NAME+".tag");
	}
}

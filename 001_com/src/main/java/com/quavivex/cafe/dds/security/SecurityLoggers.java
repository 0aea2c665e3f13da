/*
 * Holds one shared SLF4J logger per security area, each named under a common prefix; for example,
 * authLogger is "cafe.ddsi.security.auth".
 */
package com.quavivex.cafe.dds.security;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SecurityLoggers {
	private static final String securityLoggerName	= "cafe.ddsi.security";
	
	public static final Logger securityLogger 		= LoggerFactory.getLogger(securityLoggerName);
	public static final Logger authLogger 			= LoggerFactory.getLogger(securityLoggerName+".auth");
	/**
	 * Not final, so code elsewhere can replace this logger after class initialisation.
	 */
	public static 		Logger accessLogger;
	public static final Logger cryptoLogger;
	public static 		Logger tagLogger;

	// The access, crypto and tag loggers are assigned here.
	static {
		accessLogger = LoggerFactory.getLogger(securityLoggerName+".access");
		cryptoLogger = LoggerFactory.getLogger(securityLoggerName+".crypto");
		tagLogger = LoggerFactory.getLogger(securityLoggerName+".tag");
	}
}

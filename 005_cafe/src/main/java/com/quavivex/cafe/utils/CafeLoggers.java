/*
 * Holds shared SLF4J loggers for CafeDDS: one base logger and four children whose names extend it,
 * so logging settings on the base name also reach them.
 */
package com.quavivex.cafe.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loggers for different purposes in CafeDDS.
 */
public final class CafeLoggers {

	/**
	 * Base name; the child loggers append suffixes to it.
	 */
	private static final String loggerName	= "cafe.dds";

	public static final Logger mainLogger		= LoggerFactory.getLogger(loggerName);
	public static final Logger encodingLogger	= LoggerFactory.getLogger(loggerName + ".encoding");
	public static final Logger builtinLogger	= LoggerFactory.getLogger(loggerName + ".builtin");
	public static final Logger monitorLogger	= LoggerFactory.getLogger(loggerName + ".monitor");
	public static final Logger filterLogger		= LoggerFactory.getLogger(loggerName + ".filter.js");
}

/*
 * Shared SLF4J loggers, each named under the "cafe.dds" category, so that logging for the whole
 * library or for one area can be set by category.
 */
package com.quavivex.cafe.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CafeLoggers {

	private static final String ROOT_CATEGORY = "cafe.dds";

	public static final Logger DDS = LoggerFactory.getLogger(ROOT_CATEGORY);

	public static final Logger ENCODING = LoggerFactory
			.getLogger(ROOT_CATEGORY + ".encoding");

	public static final Logger BUILTIN = LoggerFactory
			.getLogger(ROOT_CATEGORY + ".builtin");
	
	public static final Logger MONITOR = LoggerFactory
			.getLogger(ROOT_CATEGORY + ".monitor");

	/**
	 * Used by JavaScriptFilter; the category is "cafe.dds.filter.js".
	 */
	public static final Logger FILTER = LoggerFactory
			.getLogger(ROOT_CATEGORY + ".filter.js");
	
}

/*
 * Holds one SLF4J logger per area, each named under the shared "cafe.dds" prefix, so a logging
 * backend can tune them together or one at a time.
 */
package com.quavivex.cafe.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Centralized loggers for CAFE DDS
 */
public final class Loggers {
    private static final String GENERAL = "cafe.dds";

    public static final Logger LOGGER_GENERAL = LoggerFactory.getLogger(GENERAL);
    public static final Logger LOGGER_ENCODING = LoggerFactory.getLogger(GENERAL + ".encoding");
    public static final Logger LOGGER_BUILTIN = LoggerFactory.getLogger(GENERAL + ".builtin");
    public static final Logger LOGGER_MONITOR = LoggerFactory.getLogger(GENERAL + ".monitor");
    /**
     * Used by the JavaScript filter.
     */
    public static final Logger LOGGER_FILTER_JS = LoggerFactory.getLogger(GENERAL + ".filter.js");
}

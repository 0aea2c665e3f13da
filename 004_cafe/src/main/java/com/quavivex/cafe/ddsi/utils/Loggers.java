/*
 * Holds shared SLF4J loggers under the "cafe.ddsi" name, with one child logger per area, so
 * logging configuration can target each area alone or all of them through the parent name.
 */
package com.quavivex.cafe.ddsi.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Loggers {

    private static final String GENERAL = "cafe.ddsi";

    public static final Logger LOGGER_GENERAL = LoggerFactory.getLogger(GENERAL);

    public static final Logger LOGGER_CONFIG = LoggerFactory.getLogger(GENERAL + ".config");

    public static final Logger LOGGER_NETWORK = LoggerFactory.getLogger(GENERAL + ".net");

    public static final Logger LOGGER_DISCOVERY = LoggerFactory.getLogger(GENERAL + ".disc");

    public static final Logger LOGGER_MESSAGES = LoggerFactory.getLogger(GENERAL + ".msgs");

    public static final Logger LOGGER_ENTITES = LoggerFactory.getLogger(GENERAL + ".entities");

}

package com.quavivex.cafe.ddsi.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared SLF4J loggers, one per category, so backends can set levels per category.
 */
public final class Loggers {

    /**
     * Categories are dot-children of this name, so backends with dotted hierarchies apply its
     * settings to all of them. Renaming it changes every logger name.
     */
    private static final String baseLoggerName = "cafe.ddsi";

    /*
     * One logger per category, named after the base logger name:
     *
     *        ROOT      --> root
     *        CONFIG    --> root + .config
     *        NET       --> root + .net
     *        DISCOVERY --> root + .disc
     *        MESSAGES  --> root + .msgs
     *        ENTITIES  --> root + .entities
     */
    public static final Logger ROOT = LoggerFactory.getLogger(baseLoggerName);
    public static final Logger CONFIG = LoggerFactory.getLogger(baseLoggerName + ".config");
    public static final Logger NET = LoggerFactory.getLogger(baseLoggerName + ".net");
    public static final Logger DISCOVERY = LoggerFactory.getLogger(baseLoggerName + ".disc");
    public static final Logger MESSAGES = LoggerFactory.getLogger(baseLoggerName + ".msgs");
    public static final Logger ENTITIES = LoggerFactory.getLogger(baseLoggerName + ".entities");
}

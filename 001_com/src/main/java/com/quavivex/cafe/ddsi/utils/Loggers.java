/*
 * Gives the rest of the code a fixed set of SLF4J loggers as shared static constants, all named
 * under one common root so logging setup can control them together or one area at a time.
 */
package com.quavivex.cafe.ddsi.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Loggers {

    /**
     * Root name that every logger below extends with a dot and a suffix, such as "cafe.ddsi.net".
     */
    private static final String loggerRoot = "cafe.ddsi";

    /**
     * Logger for the root name itself, which is the parent of the named area loggers below.
     */
    public static final Logger rootLogger = LoggerFactory.getLogger(Loggers.loggerRoot);
    public static final Logger configLogger = LoggerFactory.getLogger(loggerRoot + ".config");
    public static final Logger netLogger = LoggerFactory.getLogger(loggerRoot + ".net");
    public static final Logger discLogger = LoggerFactory.getLogger(loggerRoot + ".disc");
    public static final Logger msgsLogger = LoggerFactory.getLogger(loggerRoot + ".msgs");
    public static final Logger entitiesLogger = LoggerFactory.getLogger(loggerRoot + ".entities");
    public static final Logger durabilityLogger = LoggerFactory.getLogger(loggerRoot + ".durability");
    public static final Logger typedescLogger = LoggerFactory.getLogger(loggerRoot + ".typedesc");
    public static final Logger statsLogger = LoggerFactory.getLogger(loggerRoot + ".stats");

}

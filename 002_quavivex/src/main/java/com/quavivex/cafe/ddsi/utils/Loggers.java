/*
 * Holds shared SLF4J loggers, one per subsystem, all created once when the class loads and used
 * directly through static fields. Their names share the prefix cafe.ddsi, so each category can be
 * configured alone or the whole set at once.
 */
package com.quavivex.cafe.ddsi.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Names extend the prefix with a dot, e.g. cafe.ddsi.net. Backends that treat dots as a hierarchy
 * therefore apply settings for cafe.ddsi to every category below.
 */
public final class Loggers
{
  // --- Constants: --------------------------------------------------------
  private static final String GENERAL = "cafe.ddsi";
  
  // --- General: ----------------------------------------------------------
  public static final Logger LOGGER_GENERAL     = LoggerFactory.getLogger(GENERAL);

  // --- Configuration related: --------------------------------------------
  public static final Logger LOGGER_CONFIG      = LoggerFactory.getLogger(GENERAL+".config");

  
  // --- RTPS and DDSI2 MessageReceiver : ----------------------------------
  public static final Logger LOGGER_NETWORK     = LoggerFactory.getLogger(GENERAL+".net");

  // --- DDSI2 Discovery service log messages: -----------------------------
  public static final Logger LOGGER_DISCOVERY   = LoggerFactory.getLogger(GENERAL+".disc");

  // --- DDSI Messages -----------------------------------------------------
  public static final Logger LOGGER_MESSAGES    = LoggerFactory.getLogger(GENERAL+".msgs");

  // --- Entity housekeeping operations (e.g. creation, deletion) ----------
  public static final Logger LOGGER_ENTITES     = LoggerFactory.getLogger(GENERAL+".entities");

  // --- DDSI2 Durability service subsection: ------------------------------
  public static final Logger LOGGER_DURABILITY  = LoggerFactory.getLogger(GENERAL+".durability");

  
  // --- Type descriptions and statistics: ---------------------------------
  public static final Logger LOGGER_TYPE_DESC   = LoggerFactory.getLogger(GENERAL+".typedesc");
  /**
   * Named cafe.ddsi.stats, so it sits beside the other categories rather than under the
   * type-description one.
   */
  public static final Logger LOGGER_STATS       = LoggerFactory.getLogger(GENERAL+".stats");
  
}

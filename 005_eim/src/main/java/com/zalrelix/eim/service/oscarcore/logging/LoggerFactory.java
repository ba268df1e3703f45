package com.zalrelix.eim.service.oscarcore.logging;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Hands out one logger per name.
 */
public final class LoggerFactory {
   private static final ConcurrentMap<String, Logger2> loggers = new ConcurrentHashMap<String, Logger2>();

   private LoggerFactory() {
   } // LoggerFactory()

   public static Logger2 getLogger(final String name) {
      return loggers.computeIfAbsent(name, Logger2::new);
   } // getLogger(String)
} // LoggerFactory

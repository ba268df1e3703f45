/*
 * Caches one OscarLogger per name, so repeated getLogger calls with the same name return the same
 * instance.
 */
package com.zalrelix.eim.service.oscarcore.logging;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Hands out one logger per name.
 */
public final class LoggerFactory {
   private static final ConcurrentMap<String, OscarLogger> loggers = new ConcurrentHashMap<String, OscarLogger>();

   private LoggerFactory() {
   } // LoggerFactory()

   public static OscarLogger getLogger(final String name) {
      // computeIfAbsent builds each logger at most once, even when several threads ask for one
      // name at once.
      return loggers.computeIfAbsent(name, OscarLogger::new);
   } // getLogger(String)
} // LoggerFactory

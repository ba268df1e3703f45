package com.zalrelix.eim.service.oscarcore.logging;

import com.zalrelix.eim.dev.EIMLogger;

/**
 * Named logger of the OSCAR transport; lines go to the OSCAR module of the EIM log with the name
 * in front.
 */
public final class OscarLogger {
   private final String name;

   OscarLogger(final String name) {
      this.name = name;
   } // OscarLogger(String)

   public boolean isDebugEnabled() {
      return EIMLogger.getInstance().canLogInfo(EIMLogger.LogModule.OSCAR);
   } // isDebugEnabled()

   public void debug(final String message) {
      if (isDebugEnabled()) {
         EIMLogger.getInstance().traceInfo(EIMLogger.LogModule.OSCAR, name + ": " + message);
      }
   } // debug(String)

   public void warn(final String message, final Throwable reason) {
      EIMLogger.getInstance().traceWarnWithError(EIMLogger.LogModule.OSCAR, name + ": " + message, reason);
   } // warn(String, Throwable)
} // OscarLogger

package qnext.client.logging;

import java.io.File;
import java.util.Hashtable;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Hands out one logger per category. Once a log directory is set, each category also writes to
 * its own file there ("category.log").
 */
public final class LogFactory {

   private static final Hashtable loggers = new Hashtable();
   private static File logDirectory = null;

   private LogFactory() {
   }

   public static synchronized Logger getLogger(LogCategory category) {
      Logger logger = (Logger)loggers.get(category);
      if (logger == null) {
         logger = Logger.getLogger("qnext." + category.getName());
         loggers.put(category,logger);
         if (logDirectory != null) {
            attachFile(logger,category);
         }
      }
      return logger;
   }

   /**
    * Writes out what the file handlers of all categories hold.
    */
   public static synchronized void flush() {
      java.util.Enumeration e = loggers.elements();
      while (e.hasMoreElements()) {
         Handler[] handlers = ((Logger)e.nextElement()).getHandlers();
         for (int i = 0; i < handlers.length; i++) {
            handlers[i].flush();
         }
      }
   }

   private static void attachFile(Logger logger, LogCategory category) {
      try {
         FileHandler handler = new FileHandler(new File(logDirectory,category.getName() + ".log").getPath(),true);
         handler.setFormatter(new SimpleFormatter());
         logger.addHandler(handler);
      } catch (Exception exc) {
         // The category keeps logging to the console only
      }
   }

}

package qnext.client;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;

import qnext.client.log.LogCategory;
import qnext.client.log.LogFactory;
import qnext.client.server.ClientContext;

/**
 * Catches the exceptions no thread handles: each is logged and written, with the thread's name
 * and the time, to a crash report in the user's debug directory (crash-yyyyMMdd-HHmmss.txt).
 */
public final class CrashReporter implements Thread.UncaughtExceptionHandler {

   public void install() {
      Thread.setDefaultUncaughtExceptionHandler(this);
   }

   public void uncaughtException(Thread thread, Throwable exc) {
      LogFactory.getLogger(LogCategory.GENERAL).log(Level.SEVERE,"Uncaught exception in " + thread.getName(),exc);
      try {
         File directory = new File(ClientContext.getUserHome() + "debug");
         directory.mkdirs();
         Date now = new Date();
         File report = new File(directory,"crash-" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(now) + ".txt");
         PrintStream out = new PrintStream(new FileOutputStream(report,true),true,"UTF-8");
         try {
            out.println(now + " thread " + thread.getName());
            exc.printStackTrace(out);
         } finally {
            out.close();
         }
      } catch (Exception failed) {
         exc.printStackTrace();
      }
   }

}

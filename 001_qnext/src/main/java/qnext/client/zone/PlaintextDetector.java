package qnext.client.zone;

import java.awt.Toolkit;

import com.zalrelix.skin.Skin;
import com.zalrelix.utility.Toolbox;

/**
 * Watches how the desktop draws text: smoothed, or as plain text when the desktop gives no text
 * rendering hints. Desktops that announce a change ("awt.font.desktophints") reach the main
 * window's listener; for those that don't, the detector reads the hints every few seconds and has
 * the skin read the desktop again when they changed.
 */
public final class PlaintextDetector implements Runnable {

   private static final long CHECK_MS = 5000;
   private static final String HINTS = "awt.font.desktophints";
   private static final PlaintextDetector instance = new PlaintextDetector();

   private Thread thread = null;
   private Object hints = null;

   private PlaintextDetector() {
   }

   public static PlaintextDetector getInstance() {
      return instance;
   }

   /** Starts watching; a second call does nothing. */
   public synchronized void start() {
      if (thread == null) {
         hints = Toolkit.getDefaultToolkit().getDesktopProperty(HINTS);
         thread = new Thread(this,"Plain text detector");
         thread.setDaemon(true);
         thread.start();
      }
   }

   public void run() {
      while (true) {
         try {
            Thread.sleep(CHECK_MS);
         } catch (InterruptedException exc) {
            return;
         }
         Object now = Toolkit.getDefaultToolkit().getDesktopProperty(HINTS);
         boolean changed;
         synchronized (this) {
            changed = now == null ? hints != null : !now.equals(hints);
            hints = now;
         }
         if (changed) {
            Toolbox.invokeLater(new Runnable() {
               public void run() {
                  Skin.resetDesktopProperties();
               }
            });
         }
      }
   }

}

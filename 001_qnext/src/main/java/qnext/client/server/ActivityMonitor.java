package qnext.client.server;

import com.zalrelix.utility.Toolbox;

import qnext.client.Qnext;
import qnext.client.user.UserAccount;

/**
 * Sets the account away when the user has not touched keyboard or mouse for the account's idle
 * time (minutes; 0 never), and latches that so the next activity sets it online again.
 */
public class ActivityMonitor implements Runnable {

   private static final long CHECK_MS = 5000;

   private final ClientContext context;
   private volatile boolean running = false;
   private Thread thread = null;

   public ActivityMonitor(ClientContext context) {
      this.context = context;
   }

   /** Starts the monitor; a second call does nothing. */
   public synchronized void start() {
      if (thread == null) {
         running = true;
         thread = new Thread(context.threadGroup,this,"Activity monitor");
         thread.setDaemon(true);
         thread.start();
      }
   }

   /**
    * True when the idle time is reached for an online (0) account that is not yet latched away.
    */
   static boolean shouldSetAway(int status, int idleMinutes, long idleMs, boolean latched) {
      return !latched && status == 0 && idleMinutes > 0 && idleMs >= idleMinutes * 60000L;
   }

   public void run() {
      while (running) {
         try {
            Thread.sleep(CHECK_MS);
         } catch (InterruptedException exc) {
            // checked below
         }
         final Qnext application = context.mainWindow;
         if (!running || application == null || !context.getAccountManager().hasActiveAccount()) {
            continue;
         }
         UserAccount account = context.getAccountManager().getActiveAccount();
         long idle = System.currentTimeMillis() - application.getLastEventTime();
         if (shouldSetAway(account.getStatus(),account.getAwayIdleTime(),idle,application.getEventLatchSetAway())) {
            application.setEventLatchSetAway(true);
            Toolbox.invokeLater(new Runnable() {
               public void run() {
                  application.setStatus(1);
               }
            });
         }
      }
   }

   /** Ends the monitor (as the client shuts down). */
   public synchronized void stop() {
      running = false;
      if (thread != null) {
         thread.interrupt();
      }
   }

}

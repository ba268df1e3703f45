package qnext.client.server;

/**
 * Knows whether the account in use is also logged on from another client. The server's answer to
 * a log-on or status request tells it; while another client is logged on, this one may close
 * without asking about the account's connections, which the other client keeps.
 */
public class SessionMonitor {

   private int otherLogons = 0;

   public synchronized boolean hasOtherLogon() {
      return otherLogons > 0;
   }

}

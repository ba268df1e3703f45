package qnext.client.server;

import java.util.ArrayList;

/**
 * The port mappings the client has asked the router for. At shutdown they are released in the
 * background (beginShutdown), and the client waits a bounded time for that to end (shutdown).
 */
public class UpnpManager {

   /** A mapping to release: its external port and protocol ("TCP" or "UDP"). */
   public interface Mapping {
      void release() throws Exception;
   }

   private final ArrayList mappings = new ArrayList();
   private Thread releaser = null;

   public synchronized void addMapping(Mapping mapping) {
      mappings.add(mapping);
   }

   /**
    * Starts releasing the mappings on a daemon thread; a second call does nothing.
    */
   public synchronized void beginShutdown() {
      if (releaser != null) {
         return;
      }
      final Object[] list = mappings.toArray();
      mappings.clear();
      releaser = new Thread("UPnP shutdown") {
         @Override
         public void run() {
            for (int i = 0; i < list.length; i++) {
               try {
                  ((Mapping)list[i]).release();
               } catch (Exception exc) {
                  exc.printStackTrace();
               }
            }
         }
      };
      releaser.setDaemon(true);
      releaser.start();
   }

   /**
    * Releases the mappings (starting that if it has not begun) and waits at most that many
    * seconds for it to end.
    */
   public void shutdown(int seconds) {
      beginShutdown();
      Thread t;
      synchronized (this) {
         t = releaser;
      }
      try {
         t.join(seconds * 1000L);
      } catch (InterruptedException exc) {
         // stop waiting
      }
   }

}

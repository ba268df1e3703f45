package qnext.client.server;

import java.util.logging.Level;

import qnext.client.internal.ServerResponse;
import qnext.client.logging.LogCategory;
import qnext.client.logging.LogFactory;
import qnext.client.server.storage.Configuration;

/**
 * Sends the account's configuration to the server in the background. A configuration handed in
 * while one is being sent is sent next (only the newest one); when nothing is left to send, the
 * last one sent becomes the sync's server copy and the thread ends.
 */
public class ConfigSyncThread extends Thread
{
   private final ClientContext client;
   private final ServerConfigSync sync;
   private final int uid;
   private final int sessionId;
   private final int privateId;
   private Configuration pending;

   public ConfigSyncThread(ClientContext client, ServerConfigSync sync, int uid, int sessionId, int privateId, Configuration config)
   {
      super(client.threadGroup, "Configuration sync");
      setDaemon(true);
      this.client = client;
      this.sync = sync;
      this.uid = uid;
      this.sessionId = sessionId;
      this.privateId = privateId;
      this.pending = config;
   }

   /** Replaces the configuration waiting to be sent. */
   public void updateConfiguration(Configuration config)
   {
      synchronized (sync)
      {
         pending = config;
      }
   }

   @Override
   public void run()
   {
      Configuration sent = null;
      while (true)
      {
         Configuration next;
         synchronized (sync)
         {
            next = pending;
            pending = null;
            if (next == null)
            {
               // Nothing more to send: the last sent copy is the server's now (null keeps the
               // one stored before, when every send failed).
               sync.setConfiguration(sent);
               return;
            }
         }
         ServerResponse response = client.server.setServerStorageData(uid, sessionId, privateId, next);
         if (response != null && response.getErrorCode() == 1)
         {
            sent = next;
         }
         else
         {
            LogFactory.getLogger(LogCategory.GENERAL).log(Level.WARNING, "The configuration could not be sent: "
               + (response == null ? "no response" : Integer.toString(response.getErrorCode())));
         }
      }
   }
}

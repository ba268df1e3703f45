package qnext.client.live;

import com.zalrelix.skin.Skin;

import qnext.client.dialog.AlertDialog;
import qnext.client.server.ClientContext;
import qnext.client.url.QNURL;
import qnext.client.url.QNURLException;
import qnext.client.url.URLConnector;

/**
 * Opens the Qnext URLs (qn:...) the zone window is handed (links of the skin and of the plug-ins):
 * the URL connects in the background, the zone window comes forward when it is open, and a
 * failure is shown to the user.
 */
public class LiveURL implements URLConnector.ConnectionListener
{
   private static final long READY_CHECK_MS = 1000;

   private final ClientContext context;

   public LiveURL(ClientContext context)
   {
      this.context = context;
   }

   public void connectURL(String url)
   {
      try
      {
         context.urlConnector.open(url, this);
      }
      catch (QNURLException exc)
      {
         showError(context.skin.findStringTableEntry("openurl.Error") + url);
      }
   }

   /**
    * Opens the URL once the client is ready (logged on, its windows built); at once when it is.
    */
   public void connectURLLazy(final String url)
   {
      if (context.isReady())
      {
         connectURL(url);
         return;
      }
      Thread waiter = new Thread("Qnext URL waiting for the client: " + url)
      {
         @Override
         public void run()
         {
            while (!context.isReady() && !ClientContext.isShutdown())
            {
               try
               {
                  Thread.sleep(READY_CHECK_MS);
               }
               catch (InterruptedException exc)
               {
                  return;
               }
            }
            if (!ClientContext.isShutdown())
            {
               connectURL(url);
            }
         }
      };
      waiter.setDaemon(true);
      waiter.start();
   }

   private void showError(String message)
   {
      String[] buttons = { context.skin.findStringTableEntry("ok") };
      AlertDialog.doAlert(context, Skin.findImage("Common.Error"), context.skin.findStringTableEntry("notify"),
         context.getMainFrame(), message, null, buttons, 0);
   }

   /** The steps of the connection are not shown; only its end is. */
   public void connectionStatus(QNURL url, int status)
   {
   }

   public void connectionComplete(QNURL url)
   {
      context.showExplorer(true);
   }

   public void connectionError(QNURL url, int error)
   {
      showError(context.skin.findStringTableEntry("openurl.Error") + url.getUID() + " - " + url.getZone());
   }
}

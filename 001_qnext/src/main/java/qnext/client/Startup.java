package qnext.client;

import com.zalrelix.skin.SkinException;

import qnext.client.server.ClientContext;

/**
 * The two stages of the client's start. prepare runs once the main window exists, before the
 * version check and the log-on: it loads the skin and the accounts known on this computer.
 * initialize runs once the main window's content is built after the log-on: it starts the
 * background start (the local server, the addresses, the messenger accounts), which ends by
 * showing the application.
 */
public class Startup {

   /**
    * @return false when the client can't go on (no skin could be loaded)
    */
   public boolean prepare(ClientContext context) {
      try {
         context.mainWindow.setSplashMessage(Qnext.getString("splash.loading.skin"));
         context.loadSkin(context.application);
      } catch (SkinException exc) {
         exc.printStackTrace();
         return false;
      }
      context.getAccountManager().load();
      return true;
   }

   /**
    * @return false when the client can't go on (no account is logged on)
    */
   public boolean initialize(ClientContext context) {
      if (!context.getAccountManager().hasActiveAccount()) {
         return false;
      }
      try {
         context.getAccountManager().save();
      } catch (java.io.IOException exc) {
         exc.printStackTrace();
      }
      // the configuration goes to the server again once the start has loaded the plug-ins and the
      // IM accounts that the server's events hand them (Qnext.finalizeStartup resumes)
      context.getConfiguration().suspendUpdates();
      new StartupThread(context).start();
      return true;
   }

}

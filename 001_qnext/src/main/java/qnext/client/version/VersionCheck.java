package qnext.client.version;

import com.zalrelix.skin.Skin;
import com.zalrelix.utility.BackgroundTask;
import com.zalrelix.utility.Toolbox;

import qnext.client.Qnext;
import qnext.client.VersionCatalogLoader;
import qnext.client.catalog.VersionCatalog;
import qnext.client.catalog.VersionEntry;
import qnext.client.dialog.AlertDialog;
import qnext.client.server.ClientContext;

/**
 * Compares the installed jars with the versions the server offers before the log-on. When the
 * server offers a newer version of an installed jar, the user is told that this version must be
 * updated, and the check fails (the client closes). When the server's list can't be had, the
 * log-on goes on and reports the server itself.
 */
public class VersionCheck {

   /**
    * Compares dotted version numbers part by part ("1.10" is newer than "1.9"); a part that is
    * not a number compares as text.
    *
    * @return negative, 0 or positive as a is older, the same or newer than b
    */
   public static int compareVersions(String a, String b) {
      String[] pa = a.trim().split("[.]");
      String[] pb = b.trim().split("[.]");
      for (int i = 0; i < Math.max(pa.length,pb.length); i++) {
         String x = i < pa.length ? pa[i] : "0";
         String y = i < pb.length ? pb[i] : "0";
         int c;
         try {
            c = Long.compare(Long.parseLong(x),Long.parseLong(y));
         } catch (NumberFormatException exc) {
            c = x.compareTo(y);
         }
         if (c != 0) {
            return c;
         }
      }
      return 0;
   }

   /**
    * The first installed jar whose version is older than the catalog's, or null.
    */
   public static VersionEntry findOutdated(VersionCatalog catalog, JarVerifier verifier) {
      VersionEntry[] entries = catalog.getVersions();
      for (int i = 0; i < entries.length; i++) {
         JarInfo installed = verifier.getJarInfo(entries[i].getId());
         if (installed != null && installed.getVersion() != null && entries[i].getVersion() != null
            && compareVersions(installed.getVersion(),entries[i].getVersion()) < 0) {
            return entries[i];
         }
      }
      return null;
   }

   /**
    * Runs the check in the background and hands its result to the main window's
    * versionCheckComplete on the event queue.
    */
   public void check(final ClientContext context) {
      new BackgroundTask("Version check",true) {
         @Override
         public void performTask() {
            context.mainWindow.setSplashMessage(Qnext.getString("splash.checking.version"));
            VersionCatalogLoader loader = new VersionCatalogLoader(context);
            VersionEntry outdated = null;
            try {
               if (loader.loadVersions()) {
                  outdated = findOutdated(loader.getCatalog(),context.getVerifier());
               }
            } catch (Exception exc) {
               exc.printStackTrace();
            }
            final VersionEntry update = outdated;
            Toolbox.invokeLater(new Runnable() {
               public void run() {
                  if (update != null) {
                     context.mainWindow.hideSplash();
                     String[] buttons = { context.skin.findStringTableEntry("ok") };
                     AlertDialog.doAlert(context,Skin.findImage("Common.Warning"),context.skin.findStringTableEntry("notify"),
                        context.getMainFrame(),Toolbox.replaceAll(context.skin.findStringTableEntry("version.update.required"),"%1",update.getVersion()),
                        update.getId(),buttons,0);
                  }
                  context.mainWindow.versionCheckComplete(update == null);
               }
            });
         }
      }.start();
   }

}

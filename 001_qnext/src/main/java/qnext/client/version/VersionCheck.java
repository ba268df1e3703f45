package qnext.client.version;

import com.zalrelix.skin.Skin;
import com.zalrelix.utility.BackgroundTask;
import com.zalrelix.utility.Toolbox;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import qnext.client.Qnext;
import qnext.client.VersionCatalogLoader;
import qnext.client.catalog.VersionCatalog;
import qnext.client.catalog.VersionEntry;
import qnext.client.dialog.AlertDialog;
import qnext.client.internal.ServerResponse;
import qnext.client.internal.URLByteListener;
import qnext.client.server.ClientContext;

/**
 * Compares the installed jars with the versions the server offers before the log-on. When the
 * server offers a newer version of an installed jar, the user is told that this version must be
 * installed; it is downloaded from the server into the installation and the client restarts.
 * When the download fails, the check fails (the client closes). When the server's list can't be
 * had, the log-on goes on and reports the server itself.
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
    * Downloads the entry's jar from the server (Redirect.updateRequest, the jar's name as path)
    * into the installation: the bytes go to a ".new" file that replaces the jar once it is whole
    * and passes the jar check (Qnext.verifyJar: every entry signed with the client's key, so a
    * client without a key, run from its classes folder, refuses every update).
    *
    * @return whether the jar was replaced
    */
   public static boolean install(ClientContext context, VersionEntry entry) {
      File jar = new File(context.getInstallDirectory() + entry.getId());
      File part = new File(jar.getPath() + ".new");
      try {
         final OutputStream out = new FileOutputStream(part);
         ServerResponse response;
         try {
            response = context.server.updateRequest("/" + entry.getId(),new URLByteListener() {
               public void setStatus(int status) {
               }

               public void bytesIn(byte[] buf, long length) {
                  try {
                     out.write(buf,0,(int)length);
                  } catch (IOException exc) {
                     throw new RuntimeException(exc);
                  }
               }

               public boolean getContinue() {
                  return true;
               }
            });
         } finally {
            out.close();
         }
         if (response.getErrorCode() == 1 && part.length() == entry.getSize()) {
            context.mainWindow.verifyJar(part.getPath());
            Files.move(part.toPath(),jar.toPath(),StandardCopyOption.REPLACE_EXISTING);
            return true;
         }
      } catch (Exception exc) {
         exc.printStackTrace();
      }
      part.delete();
      return false;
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
                     new BackgroundTask("Update",true) {
                        @Override
                        public void performTask() {
                           final boolean installed = install(context,update);
                           Toolbox.invokeLater(new Runnable() {
                              public void run() {
                                 if (installed) {
                                    context.application.applicationRestart();
                                 } else {
                                    context.mainWindow.versionCheckComplete(false);
                                 }
                              }
                           });
                        }
                     }.start();
                     return;
                  }
                  context.mainWindow.versionCheckComplete(true);
               }
            });
         }
      }.start();
   }

}

package qnext.client.server;

import com.zalrelix.utility.NetworkHosts;
import com.zalrelix.utility.Toolbox;

import qnext.client.AppProperties;

/**
 * Creates and holds the parts of the running client. The settings and directories every part
 * reads are static.
 *
 * The per-user files (qnext.properties, config.xml, proxy.xml, the data of each account) live in
 * the user's application directory (Toolbox.getUserHome).
 */
public class ClientContext {

   /** The addresses of this machine. */
   public static final NetworkHosts networkHosts = new NetworkHosts();

   private static boolean staging = false;
   private static volatile boolean shutdown = false;

   public static String getUserHome() {
      return Toolbox.getUserHome();
   }

   public static String getConfigDirectory() {
      return getUserHome();
   }

   public static String getDataDirectory() {
      return getUserHome();
   }

   public static String getSettingsPath() {
      return getUserHome();
   }

   public static String getHomePath() {
      return getUserHome();
   }

   /**
    * Staging clients talk to the staging servers (setting "staging").
    */
   public static void setStaging(boolean value) {
      staging = value;
   }

   public static boolean isStaging() {
      return staging;
   }

   /**
    * True once the client has begun to shut down.
    */
   public static boolean isShutdown() {
      return shutdown;
   }

   public void setShuttingDown(boolean value) {
      shutdown = value;
   }

   /**
    * The Facebook edition of the client (setting "facebook_app").
    */
   public static boolean isFacebook() {
      return AppProperties.getProperty("facebook_app","false").equalsIgnoreCase("true");
   }

   public static boolean isFacebookMode() {
      return isFacebook();
   }

   public static boolean isFacebookEnabled() {
      return isFacebook();
   }

   /**
    * True for an installation of the Facebook edition (environment setting "edition") whose
    * qnext.properties has not yet been given the edition's settings.
    */
   public static boolean needsDefaultProperties() {
      return AppProperties.getProperty("edition","").equalsIgnoreCase("facebook")
         && AppProperties.getProperty("facebook_app",null) == null;
   }

   /**
    * The simplified user interface (setting "simple_mode"; the Facebook edition by default).
    */
   public static boolean isSimpleMode() {
      return AppProperties.getProperty("simple_mode",Boolean.toString(isFacebook())).equalsIgnoreCase("true");
   }

   /**
    * The client runs on a local network without the Internet servers (setting "lan_mode").
    */
   public static boolean isLanMode() {
      return AppProperties.getProperty("lan_mode","false").equalsIgnoreCase("true");
   }

   /**
    * The client minimizes to the system tray (setting "tray", on by default).
    */
   public static boolean isTrayEnabled() {
      return AppProperties.getProperty("tray","true").equalsIgnoreCase("true");
   }

}

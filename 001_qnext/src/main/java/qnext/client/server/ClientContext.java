package qnext.client.server;

import com.zalrelix.dependent.NativeLink;
import com.zalrelix.skin.ApplicationBridge;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinApplication;
import com.zalrelix.skin.SkinException;
import com.zalrelix.skin.SkinFrame;
import com.zalrelix.utility.BackgroundTask;
import com.zalrelix.utility.NetworkHosts;
import com.zalrelix.utility.Toolbox;

import java.awt.Cursor;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.security.PublicKey;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.JFrame;

import qnext.client.AppProperties;
import qnext.client.events.PeerEventHandler;
import qnext.client.version.JarVerifier;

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

   /** The skin description the client loads from its installation, else from the class path. */
   public static final String SKIN_PATH = "qnext/resources/skin/";

   private static boolean staging = false;
   private static volatile boolean shutdown = false;

   /** The skin, under each name the parts of the client read it by. */
   public Skin skin = null;
   public Skin strings = null;
   public Skin properties = null;
   public Skin resources = null;
   public Skin menus = null;

   /** The native desktop link, under each name the parts of the client read it by. */
   public final NativeLink nativeLink;
   public final NativeLink nativeApi;
   public final NativeLink nativeSupport;
   public final NativeLink windowManager;
   public final NativeLink desktop;
   public final NativeLink shell;
   public final NativeLink systemTray;

   /** Where the peer, contact and zone events are posted, under each name it is read by. */
   public final PeerEventHandler events = new PeerEventHandler();
   public final PeerEventHandler clientServer = events;

   /** The threads of the client's background work. */
   public final ThreadGroup threadGroup = new ThreadGroup("Qnext client");

   /** The settings the server hands the client at log-on (addresses of its web pages...). */
   public final Properties serverProperties = new Properties();

   public final Cursor cursorNormal = Cursor.getDefaultCursor();
   public final Cursor defaultCursor = cursorNormal;
   public final Cursor cursorWait = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
   public final Cursor waitCursor = cursorWait;

   /** The main window. */
   public final SkinApplication mainFrame;

   private final JarVerifier verifier;
   private final PublicKey verificationKey;
   private final String appDirectory;
   private final String mainJarPath;
   private final MenuList menuList = new MenuList();
   private final List loadedFiles = Collections.synchronizedList(new ArrayList());
   private volatile String[][] translatedLanguages = null;
   private final ReentrantLock saveLock = new ReentrantLock();
   private qnext.services.emoticon.EmoticonManager emoticonManager = null;
   private final qnext.services.cpanel.ContactWindowManager contactWindowManager = new qnext.services.cpanel.ContactWindowManager();

   /**
    * @param home the main window
    * @param verifier reads the jars of the installation
    * @param verificationKey the key the jars are signed with
    * @param appDirectory the installation directory, ending with a separator
    * @param mainJarPath the path of the client's jar
    */
   public ClientContext(SkinApplication home, JarVerifier verifier, PublicKey verificationKey, String appDirectory, String mainJarPath) {
      this.mainFrame = home;
      this.verifier = verifier;
      this.verificationKey = verificationKey;
      this.appDirectory = appDirectory;
      this.mainJarPath = mainJarPath;
      NativeLink link = null;
      try {
         link = new NativeLink(null,false);
      } catch (Exception exc) {
         // not required, so never thrown
      }
      nativeLink = link;
      nativeApi = link;
      nativeSupport = link;
      windowManager = link;
      desktop = link;
      shell = link;
      systemTray = link;
      BackgroundTask.setThreadGroup(threadGroup);
   }

   /**
    * Loads the skin: the installation's skins/default/ when it holds a description, else the one
    * of the class path; then the application bridge adds its string tables and layouts.
    */
   public void loadSkin(ApplicationBridge bridge) throws SkinException {
      String installed = appDirectory + "skins" + File.separator + "default" + File.separator;
      String base = new File(installed + "skin.xml").isFile() ? installed : SKIN_PATH;
      Skin loaded = new Skin(bridge,base);
      skin = loaded;
      strings = loaded;
      properties = loaded;
      resources = loaded;
      menus = loaded;
      if (bridge != null) {
         bridge.initializeRegistry(new com.zalrelix.skin.SkinRegistry(loaded));
      }
   }

   public JarVerifier getVerifier() {
      return verifier;
   }

   public PublicKey getVerificationKey() {
      return verificationKey;
   }

   public JFrame getMainFrame() {
      return mainFrame;
   }

   public SkinApplication getFrame() {
      return mainFrame;
   }

   public SkinFrame getSkinFrame() {
      return mainFrame;
   }

   public Window getParentWindow() {
      return mainFrame;
   }

   public String getAppDirectory() {
      return appDirectory;
   }

   public String getBasePath() {
      return appDirectory;
   }

   public String getInstallDirectory() {
      return appDirectory;
   }

   public String getMainJarPath() {
      return mainJarPath;
   }

   /**
    * Where the client kept its per-user files before they moved to the user's application
    * directory: the installation directory. Account data found there is moved at log-on.
    */
   public String getOldDataDirectory() {
      return appDirectory;
   }

   /**
    * The command that starts the client again: this Java with the class path and main class it
    * was started with.
    */
   public String getRestartCommand() {
      return System.getProperty("java.home") + File.separator + "bin" + File.separator + "java -cp "
         + System.getProperty("java.class.path") + " qnext.client.Qnext";
   }

   /**
    * What the system starts at log-in when the client starts with the session.
    */
   public String getAutoStartPath() {
      return getRestartCommand();
   }

   /**
    * The resource files (emoticon sets, layouts...) that are loaded, as paths.
    */
   public List getLoadedFiles() {
      return loadedFiles;
   }

   /**
    * The contact windows the client has open.
    */
   public qnext.services.cpanel.ContactWindowManager getContactWindowManager() {
      return contactWindowManager;
   }

   /**
    * The emoticons of the emoticon sets among the loaded files.
    */
   public synchronized qnext.services.emoticon.EmoticonManager getEmoticonManager() {
      if (emoticonManager == null) {
         emoticonManager = new qnext.services.emoticon.EmoticonManager(this);
      }
      return emoticonManager;
   }

   /**
    * Held while the contact tree is changed in steps that must not be saved half done (moving or
    * removing nodes).
    */
   public ReentrantLock getSaveLock() {
      return saveLock;
   }

   /**
    * The languages the user interface is translated to, as the server lists them (null until
    * they are fetched, with the setting "translate_gui").
    */
   public String[][] getTranslatedLanguages() {
      return translatedLanguages;
   }

   public void setTranslatedLanguages(String[][] languages) {
      translatedLanguages = languages;
   }

   /**
    * Writes one line of a settings file, indented by that many tabs.
    */
   public void writeLine(OutputStreamWriter out, int indent, String line) throws IOException {
      for (int i = 0; i < indent; i++) {
         out.write('\t');
      }
      out.write(line);
      out.write('\n');
   }

   /**
    * The peer node menus of the loaded services.
    */
   public MenuList getMenus() {
      return menuList;
   }

   public MenuList getMenuList() {
      return menuList;
   }

   public MenuList getPeerNodeMenus() {
      return menuList;
   }

   public MenuList getPeerMenus() {
      return menuList;
   }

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
    * A restricted installation (setting "restricted") opens no ports of its own: no UPnP, no HTTP
    * monitor, no external networks.
    */
   public static boolean isRestricted() {
      return AppProperties.getProperty("restricted","false").equalsIgnoreCase("true");
   }

   /**
    * The Facebook edition runs as the trial of the client.
    */
   public static boolean isTrial() {
      return isFacebook();
   }

   /**
    * When the client was first started for this user (setting "created", ms since 1970), which is
    * recorded at the first call.
    */
   public static synchronized long getCreationTime() {
      String created = AppProperties.getProperty("created",null);
      if (created != null) {
         try {
            return Long.parseLong(created.trim());
         } catch (NumberFormatException exc) {
            // a damaged value counts as no value
         }
      }
      long now = System.currentTimeMillis();
      AppProperties.updateProperties(getUserHome() + "qnext.properties",new String[][] { { "created",Long.toString(now) } });
      return now;
   }

   /**
    * The Facebook edition logs on by itself when it holds the user's Facebook code or the
    * user's name and e-mail address from an earlier log-on.
    */
   public static boolean isAutoLogon() {
      if (!isFacebook()) {
         return false;
      }
      String code = AppProperties.getProperty("facebook_code","false");
      return !code.equalsIgnoreCase("false") && code.length() > 0
         || AppProperties.getProperty("facebook_username","").length() > 0
            && AppProperties.getProperty("facebook_email","").length() > 0;
   }

   /**
    * The account of the Facebook edition waits to be upgraded to a full account (setting
    * "facebook_upgrade", which the upgrade clears).
    */
   public static boolean isUpgradeRequired() {
      return AppProperties.getProperty("facebook_upgrade","false").equalsIgnoreCase("true");
   }

   /**
    * The client minimizes to the system tray (setting "tray", on by default).
    */
   public static boolean isTrayEnabled() {
      return AppProperties.getProperty("tray","true").equalsIgnoreCase("true");
   }

}

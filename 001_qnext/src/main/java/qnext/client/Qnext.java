/*
 * Runs the desktop client's main frame from launch to exit. main prepares logging, properties and
 * output files, then builds the frame on the event thread; the constructor takes a single-instance
 * file lock, shows the splash, loads the string table and creates the shared ClientContext, and
 * preparation and the version check follow. versionCheckComplete moves on to the logon,
 * logonCheckComplete starts networking and calls start, which builds the skinned window on the
 * event thread, and finalizeStartup then shows it with its tray icon. Closing goes through
 * processWindowEvent, canQuit and confirmClose into stop, which releases resources, logs out with
 * a bounded wait and exits the process. User activity, seen by a global AWT listener, is kept in
 * static fields and is used to clear an away status.
 */
package qnext.client;

import com.zalrelix.splash.SplashDialog;
import com.zalrelix.dependent.NativeLink;
import com.zalrelix.filescan.BackgroundFileScanner;
import com.zalrelix.skin.ApplicationCallback;
import com.zalrelix.skin.ComponentTree;
import com.zalrelix.skin.FrameTree;
import com.zalrelix.skin.GenericTreeModel;
import com.zalrelix.skin.IllegalThreadListener;
import com.zalrelix.skin.InstancePanel;
import com.zalrelix.skin.InstanceQuery;
import com.zalrelix.skin.InstanceScrollPane;
import com.zalrelix.skin.InstanceTree;
import com.zalrelix.skin.SWOP;
import com.zalrelix.skin.Skin;
import com.zalrelix.skin.SkinApplication;
import com.zalrelix.skin.SkinLanguage;
import com.zalrelix.skin.SkinWindow;
import com.zalrelix.skin.ToolTipUI;
import com.zalrelix.utility.BackgroundTask;
import com.zalrelix.utility.FileTools;
import com.zalrelix.utility.SystemOutput;
import com.zalrelix.utility.Toolbox;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;
import java.util.logging.Level;

import javax.swing.JFrame;

import qnext.client.account.CreateAccountWizard;
import qnext.client.account.FacebookLogon;
import qnext.client.account.FacebookUpgrader;
import qnext.client.ads.TextAdPane;
import qnext.client.dialog.AlertDialog;
import qnext.client.dialog.CloseConnectionsDialog;
import qnext.client.dialog.ContactSettingsDialog;
import qnext.client.dialog.OptionsDialog;
import qnext.client.dialog.WindowStateManager;
import qnext.client.explorer.Explorer;
import qnext.client.log.LogCategory;
import qnext.client.log.LogFactory;
import qnext.client.search.SearchManager;
import qnext.client.server.ActionTask;
import qnext.client.server.ClientContext;
import qnext.client.server.ServerSettings;
import qnext.client.server.storage.Configuration;
import qnext.client.user.NodeEvent;
import qnext.client.user.PeerNodeClient;
import qnext.client.user.UserAccount;
import qnext.client.version.JarInfo;
import qnext.client.version.JarVerifier;
import qnext.client.version.VersionCheck;
import qnext.client.zone.PlaintextDetector;
import qnext.gui.contacts.AccountPanel;
import qnext.gui.contacts.ContactTree;
import qnext.services.ContactListParameters;
import qnext.services.api.IconAPI;

/**
 * Main frame and callback target of the client. It is the native link callback, the action
 * listener for tray context menu items, and the listener for desktop font hint changes. Most
 * methods expect the event dispatch thread, which Skin.validateThread checks on entry.
 */
public final class Qnext extends SkinApplication implements ApplicationCallback, ActionListener, NativeLink.Callback, PropertyChangeListener {

   /**
    * Budget that waitUntilDone spends waiting for the logout to finish, counted from when a
    * LogoutThread is created.
    */
   private static final int LOGOUT_WAIT_MS = 5000;
   /**
    * Fallback screen position for the main frame when the account holds no stored position (x and
    * y both -1); the zone window is placed to its right.
    */
   private static final int DEFAULT_FRAME_X = 96;
   private static final int DEFAULT_FRAME_Y = 64;
   /**
    * Horizontal space between the right edge of the main frame's default width and the zone
    * window's default x.
    */
   private static final int FRAME_GAP = 8;

   /**
    * These IDs are registered as native tray context menu items in initializeMainWindow and come
    * back as the ID of the ActionEvent handled in actionPerformed.
    */
   public static final int ID_CONTEXT_OPEN = 40001;
   public static final int ID_CONTEXT_MINIMIZE = 40003;
   public static final int ID_CONTEXT_VISITTHEQNEXTWEBSITE = 40005;
   public static final int ID_CONTEXT_EXIT = 40006;
   public static final int ID_CONTEXT_USERSETTINGS = 40007;
   public static final int ID_CONTEXT_RECEIVE = 40008;
   public static final int ID_CONTEXT_STACK = 40009;
   public static final int ID_CONTEXT_MAXIMIZED = 40010;
   public static final int ID_CONTEXT_RESTORE = 40011;
   public static final int ID_CONTEXT_NO_EVENTS = 40012;

   public static final String QNEXT_PROPERTIES = "qnext.properties";
   private static final String ENVIRONMENT_PROPERTIES = "environment.properties";
   /**
    * A relative path, so the lock file is resolved against the process working directory.
    */
   private static final String LOCK_FILE = "qnext.lock";
   /**
    * Used both as the window state manager's name and as the prefix of the state action string
    * sent when the window state changes.
    */
   private static final String MAIN_CONSOLE_NAME = "MainConsole";

   private AccountPanel accountPanel = null;
   private ClientContext services = null;
   /**
    * Result of Startup.initialize. stop waits for idle services, closes caches and starts a logout
    * only when it is true.
    */
   private boolean initialized = false;
   private ContactTree userTree = null;
   private SplashDialog splash = null;
   /**
    * Native handle found by window title in the constructor. It stays 0 when the native link could
    * not be created, and it is passed to every tray and event call.
    */
   private int nativeWindowHandle = 0;
   private MainMenuBar mainMenu = null;
   private WindowStateManager windowStateManager = null;
   private boolean nativeAlwaysOnTop = false;
   /**
    * shuttingDown is set by an explicit exit request and stopping once stop has begun;
    * isShuttingDown reports either one, which lets canQuit allow the close at once.
    */
   private boolean shuttingDown = false;
   private boolean stopping = false;
   private FileLock instanceLock;
   private ContactSettingsDialog contactSettingsDialog = null;
   private OptionsDialog optionsDialog = null;
   private ControlKeys controlKeys;

   /**
    * Static, so shared by all instances; updated on every key and mouse event by the listener that
    * start registers.
    */
   private static long lastEventTime = System.currentTimeMillis();
   private static boolean eventLatchSetAway = false;
   /**
    * Set only by applyDebugPause, before the frame exists, and passed to the splash dialog.
    */
   private static boolean silentStart = false;

   /**
    * Loaded once by the first constructor and kept for the whole process; getString reads it, so
    * it is null until then.
    */
   private static Hashtable languageStrings = null;

   /**
    * The second argument is the property key and the first is only its label in the log. A missing
    * property logs nothing, and any exception is swallowed.
    */
   private static void logSystemProperty(String name, String value) {

      try { // Even reading a property may throw a security exception
         String istr = System.getProperty(value);
         if (istr != null) {
            LogFactory.getLogger(LogCategory.GENERAL).log(Level.INFO,name + ": " + istr);
         }
      } catch (Exception exc) {
         // ignore
      }
   }

   /**
    * Writes the current time, OS, Java and JVM details, paths and default locale to the general
    * log at INFO, one entry per property found.
    */
   private static void logSystemInfo() {

      LogFactory.getLogger(LogCategory.GENERAL).log(Level.INFO,java.util.Calendar.getInstance().getTime().toString());

      logSystemProperty("Operating System","os.name");
      logSystemProperty("Operating System Version","os.version");
      logSystemProperty("Operating System Architecture","os.arch");

      logSystemProperty("Java Version","java.version");
      logSystemProperty("Java Vendor","java.vendor");

      logSystemProperty("JVM Name","java.vm.name");
      logSystemProperty("JVM Vendor","java.vm.vendor");
      logSystemProperty("JVM Version","java.vm.version");
      logSystemProperty("JVM Class Version","java.class.version");

      logSystemProperty("Library Path","java.library.path");
      logSystemProperty("Java Home","java.home");
      logSystemProperty("Java Class Path","java.class.path");

      LogFactory.getLogger(LogCategory.GENERAL).log(Level.INFO,"Default Locale: " + java.util.Locale.getDefault().getDisplayName());

   }

   /**
    * A debug delay in milliseconds, taken from the com.zalrelix.pause system property. Only values
    * strictly between 1000 and 300000 count: "5000" sleeps five seconds and marks a silent start,
    * "800" does nothing, and a non-numeric value is dropped by the catch.
    */
   private static void applyDebugPause() {
      String pause = System.getProperty("com.zalrelix.pause");
      if (pause != null && pause.length() > 0) {
         try {
            int i = Integer.parseInt(pause);
            if (i > 1000 && i < 300000) {
               silentStart = true;
               Thread.sleep(i);
            }
         } catch (Exception exc) {
            // Not numeric
         }
      }
   }

   public void setShutDown() {
      shuttingDown = true;
   }

   /**
    * True after either setShutDown or the start of stop.
    */
   public boolean isShuttingDown() {
      return shuttingDown || stopping;
   }

   // Can quit if:
   //	1. The user is logged out.
   //	2. We are trying to shutdown.
   //	3. There is another active logon by the user.
   //	4. The current active account has no connections.
   //  5. The user is prompted to terminate connections for active account, and
   //     approves.
   private boolean canQuit() {
      if (isShuttingDown()) {
         return true;
      }
      if (!services.getAccountManager().hasActiveAccount()) {
         return true;
      }
      // Allow this exit if there is another client logged in as this account
      if (services.getSessionMonitor().hasOtherLogon()) {
         return true;
      }
      ServerSettings serverSettings = services.getAccountManager().getActiveAccount().serverSettings;
      boolean wasChoiceDisplayed = false;
      // If there are no active connections, we don't care
      if (serverSettings.hasConnections()) {
         // Confirm that the user wants to close all these connections
         CloseConnectionsDialog accountOptionsDialog = new CloseConnectionsDialog(services, services.getMainFrame());
         accountOptionsDialog.display();
         if (!accountOptionsDialog.confirmed) {
            return false;
         }
         wasChoiceDisplayed = true;
         if (serverSettings.getMaxConnections() == 1) {
            // Make the client upload only
            services.setUploadOnly();
         }
      }
      // With connections present and a max of 0, the settings are saved and the close goes ahead.
      // With a max of 1 the client has been set to upload only, and like any other non-zero max
      // the frame is minimized and the close refused.
      if (serverSettings.getMaxConnections() == 0) {
         if (wasChoiceDisplayed) {
            // Save the settings, the user really wanted to shutdown
            serverSettings.save(true);
         }
         return true;
      }
      // We can't immediately shutdown as MAX_CONNECTIONS is non zero.
      // Minimize is the only option
      setWindowState(1);
      return false;
   }

   /**
    * Handles iconify and close itself. Every event except WINDOW_CLOSING reaches the default frame
    * handling after the tray steps.
    */
   @Override
   protected void processWindowEvent(WindowEvent e) {
      Skin.validateThread();
      if (ClientContext.isFacebook()) {
         if (e.getID() == WindowEvent.WINDOW_DEICONIFIED) {
            // For Facebook, send the window back to the system tray
            if (services.nativeLink.hasAnySystemTray()) {
               services.nativeLink.initializeSystemTray(null,nativeWindowHandle,3,0,null,"");
            }
         }
      }
      // When a system tray is available, iconifying also sends the window to the tray through the
      // native link.
      if (e.getID() == WindowEvent.WINDOW_ICONIFIED) {
         if (services.nativeLink.hasAnySystemTray()) {
            services.nativeLink.initializeSystemTray(null,nativeWindowHandle,3,0,null,"");
         }
      } else if (e.getID() == WindowEvent.WINDOW_CLOSING) {
         // Returning without calling super consumes the close request, so the frame stays open
         // whenever quitting is refused or not confirmed.
         if (!canQuit()) {
            return;
         }
         // At this point we want to quit
         if (!confirmClose()) {
            return;
         }
         // Everything is good - stop Qnext
         stop(false);
         return;
      }
      super.processWindowEvent(e);
   }

   /**
    * These accessors read and write the static fields, so every instance shares one activity time
    * and one away latch.
    */
   public long getLastEventTime()               { return lastEventTime; }
   public boolean getEventLatchSetAway()        { return eventLatchSetAway; }
   public void setEventLatchSetAway(boolean e)  { eventLatchSetAway = e; }

   /**
    * Called for each key and mouse event. When the away latch is set, the first activity sets
    * status index 0 through the account panel and clears the latch, so this happens once per away
    * period.
    */
   public void triggerEvent() {
      lastEventTime = System.currentTimeMillis();
      if (getEventLatchSetAway()) {
         setStatus(0);
         setEventLatchSetAway(false);
      }
   }

   public AccountPanel getAccountPanel() { return accountPanel; }

   /**
    * Installs the activity listener for key, mouse and mouse motion events, then schedules the
    * main window build on the event thread; an error during the build is only printed.
    */
   public void start() {
      Toolkit.getDefaultToolkit().addAWTEventListener(
         new AWTEventListener() {
            public void eventDispatched(AWTEvent event) {
               triggerEvent();
            }
         }, AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
         
      Toolbox.invokeLater(
         new Runnable() {
            public void run() {
               try {
                  initializeMainWindow(new Startup());
               } catch (final Throwable exc) {
                  exc.printStackTrace();
               }
            }
         });
   
   }

   /**
    * Final step of the logon stage. A failed check ends the process, because
    * releaseResources(true) calls System.exit. When an upgrade is required, the user chooses, the
    * logout gets up to LOGOUT_WAIT_MS, resources are released and the process exits, restarting
    * first if the upgrade was accepted. Otherwise networking starts while the splash shows, and
    * start builds the main window.
    */
   public void logonCheckComplete(boolean ok) {
      if (!ok) {
         releaseResources(true);
      }
      if (ClientContext.isUpgradeRequired()) {
         FacebookUpgrader fwizard = new FacebookUpgrader(services);
         // See if the user wants to upgrade
         boolean upgrade = fwizard.upgrade();
         // Give the thread a few seconds to finish
         new LogoutThread().waitUntilDone();
         // Not terminating here, so an accepted upgrade can still lead to a native restart before
         // the exit below.
         releaseResources(false);
         if (upgrade) {
            services.nativeLink.restart(services.getRestartCommand());
         }
         // else nothing more to do
         System.exit(0);
      }
      services.mainWindow.setSplashMessage(getString("splash.finalizing.services"));
      services.mainWindow.showSplash();
      services.startNetworking();
      start();
   }

   /**
    * A failed version check ends the process through releaseResources(true); otherwise the logon
    * begins.
    */
   public void versionCheckComplete(boolean ok) {
      if (!ok) {
         releaseResources(true);
      }
      FacebookLogon fb = new FacebookLogon();
      fb.logon(services);
   }

   /**
    * Daemon thread that saves changed configuration to the server and then logs the active account
    * out. It starts itself in the constructor, so the start time that waitUntilDone uses is the
    * creation time.
    */
   private class LogoutThread extends Thread {

      private long startTime;
      private boolean finished = false;

      public LogoutThread() {
         startTime = System.currentTimeMillis();
         setName("Logout worker thread");
         setDaemon(true);
         start();
      }

      /**
       * Synchronized with the end of run, so setting the finished flag and calling notifyAll
       * cannot slip between the check and the wait. It waits only for the rest of the budget:
       * created at 0 and called at 1200 ms, it waits at most 3800 ms; called at 4950 ms, only 50
       * ms remain, which is below the 100 ms floor, so it returns at once.
       */
      public synchronized void waitUntilDone() {
         if (finished) {
            return;
         }
         long delta = LOGOUT_WAIT_MS-(System.currentTimeMillis()-startTime);
         if (delta < 100) {
            return;
         }
         try {
            wait((int)delta);
         } catch (InterruptedException exc) {
            // ignore
         }
      }

      @Override
      public void run() {
         LogFactory.getLogger(LogCategory.GENERAL).log(Level.INFO,"Logging out active account");
         UserAccount account = services.getAccountManager().getActiveAccount();
         Configuration configuration = new Configuration(services,account);
         // The configuration is uploaded only when the storage manager reports a change, and
         // always before the logout call, which uses the same account id, session id and private
         // ID.
         if (services.getStorageManager().isConfigurationChanged(configuration)) {
            services.serverConnection.setServerStorageData(account.getId(),account.getSessionId(),account.getPrivateID(),configuration);
         }
         services.serverConnection.accountLogout(account.getId(),account.getSessionId(),account.getPrivateID());
         LogFactory.getLogger(LogCategory.GENERAL).log(Level.INFO,"Log out complete");
         // Setting the flag and notifying under the same lock releases a waiter in waitUntilDone
         // before its time runs out.
         synchronized (this) {
            finished = true;
            notifyAll();
         }
      }

   }

   /**
    * Writes two default entries into the properties file in the user home; any failure is ignored.
    */
   private static void ensureProperties() {
      try {
         AppProperties.updateProperties(ClientContext.getUserHome()+QNEXT_PROPERTIES,
            new String[][] {
               { "facebook_app", "true" },
               { "simple_port",  "true" }
            });
      } catch (Throwable t) {
         // ignore
      }
   }

   /**
    * Entry point, and the order matters. The environment properties may change user.home before
    * Toolbox.setUserHome and every later use of the user home. Output is redirected before system
    * details and startup errors are logged. The frame itself is built inside invokeAndWait on the
    * event thread.
    */
   public static void main(String[] args) {

      Bootstrap.initialize();

      try {
         String home = JarTools.getApplicationPath(Qnext.class);
         AppProperties.loadFile(home + ENVIRONMENT_PROPERTIES);
         // A user.home entry in the environment file wins; without one, the current value is kept.
         System.setProperty("user.home",AppProperties.getProperty("user.home",System.getProperty("user.home")));
         String applicationName = AppProperties.getProperty("application","Qnext");
         Skin.setApplicationName(applicationName);
      } catch (Throwable exc) {
         // Ignore - no properties file found
      }

      Toolbox.setUserHome();

      try {
         // Registers ActionTask only if it is not registered yet; errors are ignored so the start
         // can go on.
         if (!ActionTask.isRegistered()) {
            ActionTask.register();
         }
      } catch (Throwable exc) {
         // ignore errors
      }

      // Place the system.out and system.err dumps in debug
      
      FileTools.createFile(ClientContext.getUserHome()+"debug/system.out.txt",new byte[] {});
      FileTools.createFile(ClientContext.getUserHome()+"debug/system.err.txt",new byte[] {});
      
      // Both debug files are first created empty and then handed to SystemOutput, one call per
      // file.
      SystemOutput.getInstance(new File(ClientContext.getUserHome()+"debug/system.out.txt"),false,true,false);

      SystemOutput.getInstance(new File(ClientContext.getUserHome()+"debug/system.err.txt"),false,true,true);

      logSystemInfo();

      applyDebugPause();

      Skin.setLog(LogFactory.getLogger(LogCategory.SKIN));

      // Report operations trapped off the event dispatch thread

      Skin.repaintManager.addListener(
         new IllegalThreadListener() {
            public void operationTrapped(int type) {
               if (type == 1) {
                  if (!Thread.currentThread().getName().startsWith("Image Fetcher")) {
                  }
               } else if (type == 0) {
                  Toolbox.reportException("Code required to be on event dispatch thread");
               }
            }
         });
      new CrashReporter().install();

      Toolbox.invokeAndWait(
         new Runnable() {
            public void run() {
               try {
                  Qnext application = new Qnext();
                  // A failed preparation ends the process through releaseResources(true) before
                  // the version check is reached; any exception in this block is only printed.
                  if (!new Startup().prepare(application.services)) {
                     System.err.println("Initialize failed..closing");
                     application.releaseResources(true);
                  }
                  new VersionCheck().check(application.services);
               } catch (Throwable exc) {
                  exc.printStackTrace();
               }
            }
         });

   }

   /**
    * Must run on the event dispatch thread, which main ensures with invokeAndWait. The steps run
    * in a fixed order: properties and locale before the string table, the instance lock before
    * anything native, and control keys before ClientContext, which receives their verification
    * key.
    */
   public Qnext() throws Exception {
   
      Skin.validateThread();
      
      final String appPath = JarTools.getApplicationPath(getClass());
      final String qnextJarPath = JarTools.getJarPath(getClass(),"qnext.jar");
      // These two system properties are set first so that logSystemProperty can log them by key
      // just after.
      System.getProperties().put("qnext.base",appPath);
      System.getProperties().put("qnext.home",ClientContext.getUserHome());
      logSystemProperty("Application Path","qnext.base");
      logSystemProperty("User Home","qnext.home");

      System.out.println("");
      
      AppProperties.loadFile(ClientContext.getUserHome() + QNEXT_PROPERTIES);
      // Default entries are written only when the context says they are needed, and only after the
      // file has been loaded.
      if (ClientContext.needsDefaultProperties()) {
      	ensureProperties();
      }
      IconAPI icons = new IconAPI();
      icons.getFileIcon(ClientContext.getUserHome(),false,true);
      icons.getFileIcon(ClientContext.getUserHome(),true,true);
      
      // The locale is set before the string table loads, so later locale-dependent lookups see it.
      initLocale();
   
      SkinLanguage stringTable = new SkinLanguage();
      if (languageStrings == null) {
         languageStrings = stringTable.loadLanguage("base",null);
      }
      
      ToolTipUI.setFrame(this);
      
      ClientContext.setStaging(AppProperties.getProperty("staging","false").equalsIgnoreCase("true"));
      
      // Exits the process when another instance holds the lock, before any window is shown.
      acquireInstanceLock();
   
      controlKeys = new ControlKeys();
   
      NativeLink nativeLink = null;
      try {
         // Without a native link the handle stays 0 and the control menu is not set here.
         nativeLink = new NativeLink(null,false);
      } catch (Exception exc) {
         // ignore
      }
      
      // pack makes the frame displayable, which gives it a native window before the handle is
      // looked up.
      pack();
   
      setIconImage(Toolkit.getDefaultToolkit().createImage(getClass().getResource("/qnext/resources/xml/main.png")));
      // The fixed title lets the native link find this window by title; it is replaced by the
      // localized splash title right after the lookup.
      setTitle("java_applet_frame_qnext_main");
   
      final String mainTitle = getTitle();
   
      if (nativeLink != null) {
         nativeWindowHandle = nativeLink.getWindowHandle(mainTitle);
         nativeLink.setControlMenu(nativeWindowHandle,false,false);
      }
      
      setTitle(getString("splash.initializing"));
   
      String splashXmlFile = "qnext/resources/splash/" + (ClientContext.isFacebook() ? "splash.media.xml" : "splash.xml");
      // The splash is read from splash.jar in the application path; if that fails, it is read from
      // the main jar instead.
      try {
         splash = new SplashDialog(this, getString("splash.qnext.loading"), appPath + "splash.jar", splashXmlFile, silentStart);
      } catch (Exception exc) {
         // Not in JAR environment
         splash = new SplashDialog(this, getString("splash.qnext.loading"), qnextJarPath, splashXmlFile, silentStart);
      }
   
      final JarVerifier verifier = new JarVerifier(appPath);
   
      String message = "";
   
      JarInfo jarInfo = verifier.getJarInfo("qnext.jar");
      if (jarInfo != null) {
         message = Toolbox.replaceAll(getString("splash.info.1"),"%1",jarInfo.getVersion().toString());
      }
   
      // The %1 placeholder becomes the current calendar year as digits.
      String message2 = Toolbox.replaceAll(getString("splash.info.2"),"%1",Integer.toString(Calendar.getInstance().get(Calendar.YEAR)));
      String message3 = getString("splash.info.3");
   
      setSplashInfo(message,message2,message3);
   
      setSplashMessage(getString("splash.verifying.digital"));
            
      splash.setVisible(true);
      
      // Must come before ClientContext is created, since ClientContext takes the verification key
      // loaded here.
      controlKeys.load(qnextJarPath);
   
      setSplashMessage(getString("splash.instantiating.main"));
   
      // ClientContext gets the frame, the jar verifier and the key; the rest of this class reaches
      // shared services only through this field.
      services = new ClientContext(this,verifier,controlKeys.getVerificationKey(),appPath,qnextJarPath);
    
      windowStateManager = new WindowStateManager(this,services,MAIN_CONSOLE_NAME);
      
      services.serverConnection.setDebug(AppProperties.getProperty("redirect_debug","false").equalsIgnoreCase("true"));
      
      TranslationLoader loader = new TranslationLoader(services);
      loader.loadTranslations();
      
      BackgroundFileScanner.setThreadGroup(services.threadGroup);
   
      // Registers for desktop font hint changes, which propertyChange handles by resetting the
      // skin's desktop properties.
      Toolkit.getDefaultToolkit().addPropertyChangeListener("awt.font.desktophints", this);
   
      PlaintextDetector.getInstance().start();
      
   }

   /**
    * Told by the start's background work when the services or the addresses could not be set
    * up; the start goes on without them, and the failure is logged.
    */
   public void setStartupFailed(boolean failed) {
      // Only a true value is logged; false leaves nothing to do.
      if (failed) {
         LogFactory.getLogger(LogCategory.GENERAL).log(Level.SEVERE,"A step of the start failed; the client goes on without it");
      }
   }

   public static boolean isSilentStart() {
      return silentStart;
   }

   /**
    * Moves the listed config files from basePath into the user home, then deletes basePath's debug
    * folder and console.txt. basePath is joined by plain string concatenation, so it needs a
    * trailing separator.
    */
   private void moveConfigFiles(String basePath) {
      FileTools.moveFile(basePath,ClientContext.getUserHome(),"config.xml");
      FileTools.moveFile(basePath,ClientContext.getUserHome(),"config.xml.bak");
      FileTools.moveFile(basePath,ClientContext.getUserHome(),"security.xml");
      FileTools.moveFile(basePath,ClientContext.getUserHome(),"proxy.xml");
      FileTools.moveFile(basePath,ClientContext.getUserHome(),QNEXT_PROPERTIES);
      FileTools.deleteDirectory(new File(basePath + "debug"));
      new File(basePath +"console.txt").delete();
   }

   public void propertyChange(PropertyChangeEvent evt) {
      Skin.resetDesktopProperties();
   }

   /**
    * With language "fr" and country "CA" the default becomes fr_CA; with language alone it becomes
    * fr; a country without a language changes nothing. Orientation comes from orientation_locale,
    * or from the default locale when that setting is "default".
    */
   private void initLocale() {
      // Set locale if specified
      String language = AppProperties.getProperty("language","");
      String country = AppProperties.getProperty("country","");
      if (country.length() > 0 && language.length() > 0) {
         Locale.setDefault(new Locale(language,country));
      } else if (language.length() > 0) {
         Locale.setDefault(new Locale(language));
      }
      // Set orientation of local
      String localeString = AppProperties.getProperty("orientation_locale","default");
      Locale orientation = localeString.equals("default") ? Locale.getDefault() : new Locale(localeString);
      Skin.initComponentOrientation(orientation);
   }

   public String getControlKey(String key) {
      return controlKeys.getControlKey(key);
   }

   /**
    * Tries for about two seconds, every 250 ms, so roughly eight attempts. tryLock returns null
    * while another process holds the lock, and the loop then sleeps and retries. A lock ends the
    * method and is kept in instanceLock until releaseResources. Any exception prints and exits
    * with -1, including the one thrown when this JVM already holds an overlapping lock.
    */
   private void acquireInstanceLock() {
      // Lock file to ensure only one instance (give up after 2 secs)
      long startTime = System.currentTimeMillis();
      while (System.currentTimeMillis()-startTime < 2000) {
         try {
            try {
               // Failures here are ignored, because opening the stream below also creates the
               // file.
               if (!(new File(LOCK_FILE)).exists()) {
                  FileTools.createFile(LOCK_FILE,new byte[] { });
               }
            } catch (Throwable t) {
               // ignore
            }
            instanceLock = new FileOutputStream(LOCK_FILE).getChannel().tryLock();
            if (instanceLock == null) {
               try {
                  Thread.sleep(250);
               } catch (InterruptedException exc) {
                  // Ignore
               }
               continue;
            }
            return;
         } catch (Throwable exc) {
            exc.printStackTrace();
            System.exit(-1);
         }
      }
      // Reached only when two seconds pass without a lock.
      System.out.println("Qnext instance already running...");
      System.exit(-1);
   }

   /**
    * Static lookup in the base string table, so the constructor must have loaded the table first.
    * An unknown name is reported on standard error and returns null, so callers building text with
    * it get null.
    */
   public static String getString(String name) {
      String val = (String) languageStrings.get(name);
      if (val == null) {
         System.err.println("String (base) not found: " + name);
      }
      return val;
   }

   /**
    * Verifies the main jar with the control key without showing it; failures are printed and do
    * not stop the client.
    */
   public void preloadMain() {
      // Load and verify the main jar without displaying it
      try {
         JarTools.verifyJar(services.getMainJarPath(),controlKeys.getVerificationKey(),null,true,false,false);
      } catch (Throwable t) {
         t.printStackTrace();
      }
   }

   public MainMenuBar getMainMenu() {
      return mainMenu;
   }

   public void verifyJar(String jarFile) throws Exception {
      // Verify jar file is valid
      JarTools.verifyJar(jarFile, controlKeys.getVerificationKey(), null, false, true, false);
   }

   public boolean getNativeAlwaysOnTop() {
      return nativeAlwaysOnTop;
   }

   /**
    * Stores the flag and applies it to the native window at once; the getter returns the stored
    * flag, not a value read back from the window.
    */
   public void setNativeAlwaysOnTop(boolean alwaysOnTop) {
      nativeAlwaysOnTop = alwaysOnTop;
      services.nativeLink.setAlwaysOnTop(nativeWindowHandle, nativeAlwaysOnTop);
   }

   public void processEvent(NodeEvent event) {
      services.eventManager.processEvent(event, nativeWindowHandle);
   }

   /**
    * Marks the shutdown first so canQuit passes at once, then sends a closing event to the main
    * frame, which runs the normal close path. confirmClose can still ask about active connections,
    * because it checks only stopping.
    */
   public void performShutDown() {
      setShutDown();
      services.getMainFrame().dispatchEvent(new WindowEvent(services.getMainFrame(), WindowEvent.WINDOW_CLOSING));
   }

   /**
    * Handles tray context menu items by ActionEvent ID; IDs with no case here, such as minimize,
    * stack and no events, do nothing. Maximize and restore change the state only when the window
    * is not already in it.
    */
   public void actionPerformed(ActionEvent e) {
      Skin.validateThread();
      switch (e.getID()) {
         // Opening from the tray acts only in the alternate client mode, where it passes a fixed
         // command to parseAction.
         case ID_CONTEXT_OPEN:{
            if (ClientContext.isFacebook()) {
               parseAction(null, new String[]{"application","live","share"}, 3);
            }
            break;
         }

         case ID_CONTEXT_VISITTHEQNEXTWEBSITE:{
            if (mainMenu != null) {
               mainMenu.handleMenuAction(404, null);
            }
            break;
         }
         case ID_CONTEXT_EXIT:{
            performShutDown();
            break;
         }
         case ID_CONTEXT_USERSETTINGS:{
            if (mainMenu != null && !ClientContext.isFacebook()) {
               mainMenu.handleMenuAction(301, null);
            }
            break;
         }
         case ID_CONTEXT_RECEIVE:{
            services.eventManager.receive(nativeWindowHandle);
            break;
         }
         case ID_CONTEXT_MAXIMIZED:{
            if (getWindowState() != 2) {
               setWindowState(2);
            }
            break;
         }
         case ID_CONTEXT_RESTORE:{
            if (getWindowState() != 3) {
               setWindowState(3);
            }
            break;
         }
      }
   }

   /**
    * Shared by the failure paths and by stop. It marks services as shutting down and starts the
    * UPnP shutdown on a background task so that it overlaps the rest. It then stops the service
    * monitor, updates the tray and releases the instance lock. Only a terminating call flushes
    * logs, ends UPnP and exits with 0; callers that pass false go on with their own cleanup.
    */
   protected void releaseResources(final boolean terminating) {
      services.setShuttingDown(true);
      new BackgroundTask("Staged UPnP Shutdown",true) {
         @Override
         public void performTask() {
            services.getUpnpManager().beginShutdown();
         }
      }.start();
      services.serviceMonitor.stop();
      services.nativeLink.initializeSystemTray(null, nativeWindowHandle, 1, 0, null, "");
      try {
         // The lock is released here, so a new instance may start while this one is still
         // finishing; errors are ignored.
         instanceLock.release();
      } catch (Throwable t) {
         // ignore
      }
      if (terminating) {
         qnext.client.logging.LogFactory.flush();
         services.getUpnpManager().shutdown(5);
         System.exit(0);
      }
   }

   /**
    * On the event thread, fills the skin's ad panel with a text ad pane for the URL found under
    * URLBB in the server properties.
    */
   private void attachAdvertisement() {
      Toolbox.invokeLater(
         new Runnable() {
            public void run() {
               InstancePanel ip = (InstancePanel)getSkinContentPane().findComponent("MAIN.friends.ad",InstancePanel.class);
               String url = services.serverProperties.getProperty("URLBB");
               TextAdPane textAd = new TextAdPane(services,url);
               ip.setLayout(new BorderLayout());
               ip.add(textAd, BorderLayout.CENTER);
               textAd.setAdvertisment(url);
            }
         }
      );
   }

   /**
    * Runs off the event thread as a background task. It clears the logging-in flag, sets up the
    * tray icon with the current status text, shows the window, creates the explorer and refreshes
    * the services. It then schedules the IM account setup and the ad on the event thread.
    */
   public void finalizeStartup() {
      new BackgroundTask("Finalize Startup",true) {
         @Override
         public void performTask() {
            services.getAccountManager().getActiveAccount().setLoggingIn(false);
            services.nativeLink.initializeSystemTray(Skin.findImage("Image.Task.Main"),nativeWindowHandle,0,0,Qnext.this,services.eventManager.getStatusText());
            services.mainWindow.showApplication();
            services.getExplorerHolder().set(new Explorer(services));
            services.refresh(true,1,false);
            // Queued behind the drained server events, so the IM accounts they load are there
            // when those set to connect automatically connect.
            Toolbox.invokeLater(new Runnable() {
               public void run() {
                  qnext.client.implement.PeerNodeAPI.accessPeerNodeAPI(services, "Instant Message").perform(new Object[] { "initializeAccounts" });
                  services.getConfiguration().resumeUpdates();
               }
            });
            attachAdvertisement();
         }
      }.start();
   }

   /**
    * Runs on the event thread. Builds the skin content, runs Startup.initialize and exits through
    * releaseResources(true) if that fails, then sets the localized tray menu items and hands the
    * contact tree its model. Window placement follows only when an account is active.
    */
   private void initializeMainWindow(Startup startup) {

      Skin.validateThread();

      try {
         initializeSkinContent();
         initialized = startup.initialize(services);
         if (!initialized) {
            releaseResources(true);
         }
         services.nativeLink.setContextMenuItem(qnext.client.Qnext.ID_CONTEXT_OPEN, services.skin.findStringTableEntry(ClientContext.isFacebook() ? "windows.cmenu.fbopen" : "windows.cmenu.open"));
         services.nativeLink.setContextMenuItem(qnext.client.Qnext.ID_CONTEXT_MINIMIZE, services.skin.findStringTableEntry("windows.cmenu.minimize"));
         services.nativeLink.setContextMenuItem(qnext.client.Qnext.ID_CONTEXT_VISITTHEQNEXTWEBSITE, services.skin.findStringTableEntry("windows.cmenu.visit"));
         services.nativeLink.setContextMenuItem(qnext.client.Qnext.ID_CONTEXT_EXIT, services.skin.findStringTableEntry("windows.cmenu.exit"));
         services.nativeLink.setContextMenuItem(qnext.client.Qnext.ID_CONTEXT_USERSETTINGS, services.skin.findStringTableEntry("windows.cmenu.settings"));
         services.nativeLink.setContextMenuItem(qnext.client.Qnext.ID_CONTEXT_RECEIVE, services.skin.findStringTableEntry("windows.cmenu.receive"));
         services.nativeLink.setContextMenuItem(qnext.client.Qnext.ID_CONTEXT_STACK, services.skin.findStringTableEntry("windows.cmenu.generate"));
         services.nativeLink.setContextMenuItem(qnext.client.Qnext.ID_CONTEXT_NO_EVENTS, services.skin.findStringTableEntry("event.no.qnext.events"));
         userTree.requestFocusInWindow();

         GenericTreeModel model = services.getAccountManager().getActiveAccount().getContactList().getTreeModel();

         userTree.setTreeModel(model);

      } catch (Exception exc) {
         // Any exception in the build ends the process through releaseResources(true).
         exc.printStackTrace();
         releaseResources(true);
      }

      // If there is an active account, then set the initial status
      if (services.getAccountManager().hasActiveAccount()) {

         UserAccount account = services.getAccountManager().getActiveAccount();

         updateStatus();

         new WindowBoundsListener(services, this, 0);
         new WindowBoundsListener(services, services.getZone(), 1);

         // Default positions for windows without stored bounds
         Rectangle frame = account.getWindowBounds(0);
         // -1 for both x and y means no stored position, so the frame gets (96, 64). With a
         // default frame width of 240, the zone is placed at x = 96 + 240 + 8 = 344, with the same
         // y.
         if (frame.x == -1 && frame.y == -1) {
            frame.x = DEFAULT_FRAME_X;
            frame.y = DEFAULT_FRAME_Y;
         }

         Rectangle zone = account.getWindowBounds(1);
         if ((zone.x == -1) && (zone.y == -1)) {
            zone.x = DEFAULT_FRAME_X + getSkinContentPane().getDefaultFrameSize().width + FRAME_GAP;
            zone.y = DEFAULT_FRAME_Y;
         }

         // Restores the window state before the bounds are applied below.
         windowStateManager.restore();

         // Set the control menu state
         boolean firstColumnClosable = services.skin.resolveBoolean("Main.Window.Minimize", true);
         boolean secondColumnClosable = services.skin.resolveBoolean("Main.Window.Maximize", false);
         // The native control menu flags come from the skin; minimize defaults to on and maximize
         // to off.
         services.nativeLink.setControlMenu(nativeWindowHandle, firstColumnClosable, secondColumnClosable);

         // Set the window bounds (position and size of window)
         restoreWindowBounds(this,0);
         restoreWindowBounds(services.getZone(),1);

      }

   }

   /**
    * A stored size with zero width or height is replaced by the skin's default size, then clamped
    * to the minimum and maximum frame sizes and applied. The result is applied a second time after
    * fitting it to the screen, since the screen layout may differ from when the bounds were saved.
    */
   private void restoreWindowBounds(SkinApplication application, int index) {
      Rectangle frame = services.getAccountManager().getActiveAccount().getWindowBounds(index);
      if (frame.width*frame.height == 0) {
         Dimension size = application.getSkinContentPane().getDefaultFrameSize();
         frame.width = size.width;
         frame.height = size.height;
      }
      frame = fitWindowSize(frame, application.getSkinContentPane());
      applyBounds(application, application.getSkinContentPane(), frame);
      // Screen device bounds may have changed since this was saved previously
      applyBounds(application, application.getSkinContentPane(), Toolbox.fitRectangleToScreen(application.getBounds()));
   }

   /**
    * The options dialog is reused while isCurrent reports true; otherwise it is unrealized and
    * rebuilt, so display always shows a current dialog.
    */
   public void editOptions() {
      Skin.validateThread();
      if (optionsDialog != null && !optionsDialog.isCurrent()) {
         optionsDialog.unrealize();
         optionsDialog = null;
      }
      if (optionsDialog == null) {
         optionsDialog = new OptionsDialog(services);
      }
      optionsDialog.display();
   }

   /**
    * Uses the same reuse rule as editOptions, for the contact settings dialog.
    */
   public void editContactSettings() {
      Skin.validateThread();
      if (contactSettingsDialog != null && !contactSettingsDialog.isCurrent()) {
         contactSettingsDialog.unrealize();
         contactSettingsDialog = null;
      }
      if (contactSettingsDialog == null) {
         contactSettingsDialog = new ContactSettingsDialog(services);
      }
      contactSettingsDialog.display();
   }

   /**
    * Runs on the event thread and waits for it. The wizard's parent is the active window when that
    * is a JFrame, otherwise the main frame.
    */
   public void editAccountProperties() {
      Toolbox.invokeAndWait(
         new Runnable() {
            public void run() {
               JFrame frame = services.getMainFrame();
               Window windows = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
               if (windows instanceof JFrame) {
                  frame = (JFrame)windows;
               }
               new CreateAccountWizard(services,frame,true).show();
            }
         }
      );
   }

   /**
    * Both status calls do nothing until initializeSkinContent has created the account panel.
    */
   public void updateStatus() {
      if (accountPanel != null) {
         accountPanel.refreshAccount();
      }
   }

   public void setStatus(int status) {
      if (accountPanel != null) {
         accountPanel.setStatusIndex(status);
      }
   }

   /**
    * Hides and then disposes of the splash, after which every splash method is a no-op. In the
    * alternate client mode, auto start is set through the native link instead of running the SWOP
    * step.
    */
   public void showApplication() {
      hideSplash();
      disposeSplash();
      if (!ClientContext.isFacebook()) {
         new SWOP(18,this,Boolean.TRUE,false).go();
      } else {
         services.nativeLink.setAutoStart(services.getAutoStartPath(),true);
      }
   }

   public void hideApplication() {
      services.nativeLink.initializeSystemTray(null,nativeWindowHandle,5,0,null,"");
   }

   /**
    * True only when an account is active, is not upload only, has server settings enabled, has no
    * other logon, and at least one client from its contact list has active threads.
    */
   private boolean hasActiveConnections() {
      UserAccount account = services.getAccountManager().getActiveAccount();
      if (account == null) {
         return false;
      }
      if (account.serverSettings.isUploadOnly()) {
         return false;
      }
      if (!account.serverSettings.isEnabled()) {
         return false;
      }
      if (services.getSessionMonitor().hasOtherLogon()) {
         return false;
      }
      ArrayList clients = account.getContactList().getClients(false,true,false,false,false,false,false);
      for (int i = 0; i < clients.size(); i++) {
         PeerNodeClient client = (PeerNodeClient)clients.get(i);
         if (client.threads.isActive()) {
            return true;
         }
      }
      return false;
   }

   /**
    * Asks only when stop has not begun and there are active connections. Button 0 is close and
    * returns true; button 1 minimizes the frame and returns false; any other result cancels.
    */
   private boolean confirmClose() {
      if (stopping) {
         return true;
      }
      if (!hasActiveConnections()) {
         return true;
      }
      final String buttons[] = new String[] { services.skin.findStringTableEntry("close"),services.skin.findStringTableEntry("minimize"),services.skin.findStringTableEntry("cancel") };
      int result = AlertDialog.doAlert(
         services,
         Skin.findImage("Common.Warning"),
         "notify",services.getMainFrame(),
         services.skin.findStringTableEntry("closewarn.You_currently_have"),
         services.skin.findStringTableEntry("closewarn.Active_Connections"),
         buttons,0);
      if (result == 1) {
         setWindowState(1);
      }
      return result == 0;
   }

   /**
    * Runs on the event thread. While initialized services are busy, it re-posts itself with
    * invokeLater and returns, polling until they are idle. It then tears down in order and exits
    * the process; an exception during the teardown is only printed.
    */
   public void stop(final boolean restart) {
      Skin.validateThread();
      stopping = true;
      if (initialized && !services.isIdle()) {
         // Give activities some time
         Toolbox.invokeLater(
            new Runnable() {
               public void run() {
                  stop(restart);
               }
            });
         return;
      }
      try {
         hideApplication();
         // A non-terminating release, so the ordered teardown below can finish before the exit.
         releaseResources(false);
         LogoutThread logoutThread = null;
         if (initialized) {
		      // The logout starts before the caches close so that both run at the same time; its
		      // budget counts from here and is used by waitUntilDone below.
		      logoutThread = new LogoutThread();

            // Ensure that tasks and cache files are written to disk
            LogFactory.getLogger(LogCategory.GENERAL).log(Level.INFO,"Closing the cache managers");
		      if (services.getTaskCache() != null) {
		         services.getTaskCache().close();
		      }
		      if (services.getContactCache() != null) {
		         services.getContactCache().close();
		      }
		      if (services.getMediaCache() != null) {
		         services.getMediaCache().close();
		      }
         }

         // Shutdown the client zone
         LogFactory.getLogger(LogCategory.GENERAL).log(Level.INFO,"Closing down client zone manager");
         services.getZoneManager().shutdown();
         
         // Shutdown the data server
         LogFactory.getLogger(LogCategory.GENERAL).log(Level.INFO,"Closing down main server");
         if (services.isServerRunning()) {
            services.stopServer();
         }

         // Shutdown audio devices
         LogFactory.getLogger(LogCategory.GENERAL).log(Level.INFO,"Closing down audio manager");
         if (services.skin != null) {
            services.skin.audio.close();
         }

         // Flush the logging for all sub-categories
         qnext.client.logging.LogFactory.flush();

         // Close the database
         if (services.isServerRunning()) {
            // The database is closed after the audio and the log flush, and only while the server
            // is running.
            services.closeDatabase();
         }
         
         // Wait at most 5 seconds for the logout session to close 
         if (logoutThread != null) {
            // Waits at most for what is left of the 5000 ms budget counted from when the logout
            // thread was created.
            logoutThread.waitUntilDone();
         }

         // Shutdown UPnP
         services.getUpnpManager().shutdown(5);

         // Final termination of the main window - since we intend to exit the session immediately
         LogFactory.getLogger(LogCategory.GENERAL).log(Level.INFO,"Disposing of qnext application");
         // The frame is disposed just before the exit; when a restart was asked for, it is
         // launched through the native link first.
         dispose();

         if (restart) {
            // Restart the application
            services.nativeLink.restart(services.getRestartCommand());
         }

         // Kill the app
         System.exit(0);

      } catch (Throwable t) {
         t.printStackTrace();
      }
   }

   /**
    * State 0 goes straight to the superclass and returns, so no state action fires. State 1 sends
    * the window to the tray when one exists and otherwise iconifies the frame. States 2 and 3 go
    * to the window state manager, except in the alternate client mode, where they do nothing.
    */
   @Override
   public void setWindowState(int newState) {
      Skin.validateThread();
      int oldState = getWindowState();
      switch (newState) {
         case 0:{
            super.setWindowState(newState);
            return;
         }
         case 1:{
            if (services.nativeLink.hasAnySystemTray()) {
               services.nativeLink.initializeSystemTray(null,nativeWindowHandle,3,0,null,"");
            } else {
               setExtendedState(1);
            }
            break;
         }
         case 2:{
            if (!ClientContext.isFacebook()) {
               windowStateManager.setWindowState(newState);
            }
            break;
         }
         case 3:{
            if (!ClientContext.isFacebook()) {
               windowStateManager.setWindowState(newState);
            }
            break;
         }
      }
      // Always notify the user of state change
      int newWindowState = getWindowState();
      // Fires a skin state action only on an actual change, for example "MainConsole=" followed by
      // the name that WindowStateManager.getStateName gives the new state.
      if (oldState != newWindowState) {
         services.skin.performStateAction(MAIN_CONSOLE_NAME + "=" + getWindowStateString(newWindowState));
      }
   }

   @Override
   public int getWindowState() {
      // Until the constructor creates the window state manager, the state reads as 1.
      if (windowStateManager == null) {
         return 1;
      }
      return windowStateManager.getWindowState();
   }

   public String getWindowStateString(int windowState) {
      return WindowStateManager.getStateName(windowState);
   }

   public String getWindowStateString() {
      return WindowStateManager.getStateName(getWindowState());
   }

   public Rectangle getFrameBounds() {
      return services.getAccountManager().getActiveAccount().getWindowBounds(0);
   }

   public Rectangle getZoneBounds() {
      return services.getAccountManager().getActiveAccount().getWindowBounds(1);
   }

   /**
    * Clearing the field makes all later splash calls no-ops.
    */
   private void disposeSplash() {
      if (splash!=null) {
         splash.dispose();
         splash = null;
      }
   }

   public void hideSplash() {
      if (splash!=null) {
         new SWOP(0,splash,Boolean.FALSE,true).go();
      }
   }

   public void showSplash() {
      if (splash!=null) {
         splash.setVisible(true);
      }
   }

   /**
    * The splash has three info slots and two status slots, addressed by these keys; each of these
    * setters does nothing when no splash exists.
    */
   public void setSplashInfo(String info1, String info2, String info3) {
      if (splash != null) {
         splash.setMessage("info.1", info1);
         splash.setMessage("info.2", info2);
         splash.setMessage("info.3", info3);
      }
   }

   public void setSplashConnect(String connect) {
      if (splash != null) {
         splash.setMessage("status.2", connect);
      }
   }

   public void setSplashMessage(String msg) {
      if (splash != null) {
         splash.setMessage("status.1", msg);
      }
   }

   public ContactTree getUserTree() {
      return userTree;
   }

   /**
    * Forwards to the application command handler held by ClientContext.
    */
   public void parseAction(InstanceQuery c, final String params[], final int callingQuery) {
      services.application.handleCommand(c,params,callingQuery);
   }

   /**
    * Returns a new rectangle and leaves the input unchanged. The size is raised to the minimum,
    * then lowered to the maximum, and either bound is skipped when null: 300 by 200 with a minimum
    * of 320 by 240 and a maximum of 800 by 600 becomes 320 by 240.
    */
   private Rectangle fitWindowSize(Rectangle window, SkinWindow comp) {
      Rectangle newWindow = new Rectangle(window);
      Dimension minSize = comp.getMinFrameSize();
      if (minSize != null) {
         newWindow.width = Math.max(newWindow.width,minSize.width);
         newWindow.height = Math.max(newWindow.height,minSize.height);
      }
      Dimension maxSize = comp.getMaxFrameSize();
      if (maxSize != null) {
         newWindow.width = Math.min(newWindow.width,maxSize.width);
         newWindow.height = Math.min(newWindow.height,maxSize.height);
      }
      return newWindow;
   }

   /**
    * A zero width or height keeps the current size. Position (-1, -1) means unset and goes to (32,
    * 32); other negative coordinates are clamped to 0, so (-20, 50) becomes (0, 50). Components
    * are resized before the window is moved.
    */
   private void applyBounds(Component component, SkinWindow comp, Rectangle bounds) {
      Skin.validateThread();
      if (bounds.width != 0 && bounds.height != 0) {
         component.setSize(bounds.width, bounds.height);
      }
      comp.resizeComponents();
      if (bounds.x == -1 && bounds.y == -1) {
         component.setLocation(32,32);
      } else {
         component.setLocation(Math.max(bounds.x,0),Math.max(bounds.y,0));
      }
   }

   /**
    * Must run before the rest of initializeMainWindow, which uses userTree. Presets come before
    * the skin, the skin before any findComponent lookup, and the account panel before its header
    * goes into the tree.
    */
   private void initializeSkinContent() throws Exception {

      // Initialize the presets
      services.getPresetManager().initialize();

      initializeSkin(services.skin,this,"MAIN",false,false);

      // Initialize the zone
      services.getZone().initialize();

      // The main menu is optional; when the skin lacks that component, mainMenu stays null and the
      // tray items that use it do nothing.
      InstanceQuery mainMenu = getSkinContentPane().findComponent("MAIN.account.menu");
      if (mainMenu != null) {
         this.mainMenu = new MainMenuBar(services, mainMenu);
      }

      // Initialize the search manager
      services.searchManager = new SearchManager(services);

      // Initialize the user tree - optionally inside a scroll pane
      InstanceTree friendsTree = (InstanceTree)getSkinContentPane().findComponent("MAIN.friends.tree",InstanceTree.class);
      // The contact tree is built from the template, frame and border insets of the skin's own
      // tree, then takes that tree's place.
      ComponentTree ct = (ComponentTree)friendsTree.getComponentTemplate();
      FrameTree ft = (FrameTree)friendsTree.getFrameComponent();
      Insets insets = ft.getBorderInsets(getSkin(),ct);
      ContactListParameters iop = new ContactListParameters();
      iop.setMainContactList(true);
      userTree = new ContactTree(services,this,ct,ft,insets,iop);
      // Without a scroll pane, the skin's tree is removed, and the contact tree's base component
      // is added to the content container and realized there.
      if (ft.getScrollPane()==null) {
         // No scroll pane - just use 'as-is'
         getSkinContentPane().remove(friendsTree);
         getSkinContentPane().getContentContainer().add(userTree.getBaseComponent());
         ft.realizeComponent(getSkin(),userTree,ct);
      } else {
         // Place the contact tree into the scroll pane that contained the skin's tree
         InstanceScrollPane is = (InstanceScrollPane)friendsTree.getParent().getParent();
         // The scroll pane is the skin tree's grandparent; zero bounds are set before the contact
         // tree becomes its viewport view.
         userTree.setBounds(0,0,0,0);
         is.setViewportView(userTree.getBaseComponent());
      }

      accountPanel = new AccountPanel(services,getSkinContentPane());

      userTree.setHeaderComponent(accountPanel.getHeaderComponent());

   }

}

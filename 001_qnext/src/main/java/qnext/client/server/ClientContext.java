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
import qnext.client.Qnext;
import qnext.client.internal.QnextServerLayer;
import qnext.client.live.ZoneWindow;
import qnext.client.redirect.Redirect;
import qnext.client.events.PeerEventHandler;
import qnext.client.user.UserAccount;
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
   public Skin stringTable = null;
   public Skin skinState = null;
   public Skin parentFrame = null;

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
   public final PeerEventHandler eventDispatcher = events;
   public final PeerEventHandler peerEventSource = events;
   public final PeerEventHandler eventQueue = events;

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

   /** The main window as the client's own class, under each name the parts read it by. */
   public final Qnext mainWindow;
   public final Qnext display;
   public final Qnext home;
   public final Qnext gui;
   public final Qnext launcher;
   public final Qnext splash;
   public final Qnext startup;
   public final Qnext explorer;
   public final Qnext contactsView;
   public final Qnext contactList;
   public final Qnext userInterface;

   /** What the skin's actions call in the client (close, restart, open a page...). */
   public final SkinApplicationBridge application;
   public final SkinApplicationBridge windowRegistry;
   public final SkinApplicationBridge browser;
   public final SkinApplicationBridge eventHandler;

   /** The layer that talks to the Qnext server, under each name it is read by. */
   public final QnextServerLayer server;
   public final QnextServerLayer serverConnection;
   public final QnextServerLayer connection;
   public final QnextServerLayer network;

   /** Resolves the addresses of the server's web pages written with a code of its URL list. */
   public final qnext.client.url.ServerUrls urls = new qnext.client.url.ServerUrls(serverProperties);

   /** Opens the Qnext URLs (qn:...) the user enters or follows. */
   public final qnext.client.url.URLConnector urlConnector = new qnext.client.url.URLConnector(this);

   /** The events of the contacts, waiting on their nodes. */
   public final EventManager eventManager = new EventManager(this);
   public final EventManager nodeEvents = eventManager;

   /** Sets the account away while the user is idle. */
   public final ActivityMonitor serviceMonitor = new ActivityMonitor(this);

   /** The contact search of the main window (set once the window is built). */
   public final qnext.client.search.SearchManager search = new qnext.client.search.SearchManager(this);
   public qnext.client.search.SearchManager searchManager = search;
   public final qnext.client.search.SearchManager navigator = search;

   private final AccountManager accountManager = new AccountManager(this);
   private final SessionMonitor sessionMonitor = new SessionMonitor();
   private final PendingRequestList pendingRequests = new PendingRequestList();
   private final UpnpManager upnpManager = new UpnpManager();
   private final ServerConfigSync storageManager = new ServerConfigSync(this);
   private qnext.client.explorer.LiveDesktop explorerHolder = null;
   private ZoneWindow zone = null;
   private ServerEventHandler serverEventHandler = null;
   private final ClientEventPump eventPump = new ClientEventPump(this);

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
      Qnext main = home instanceof Qnext ? (Qnext)home : null;
      this.mainWindow = main;
      this.display = main;
      this.home = main;
      this.gui = main;
      this.launcher = main;
      this.splash = main;
      this.startup = main;
      this.explorer = main;
      this.contactsView = main;
      this.contactList = main;
      this.userInterface = main;
      this.application = new SkinApplicationBridge(this);
      this.windowRegistry = application;
      this.browser = application;
      this.eventHandler = application;
      // proxy.xml is read before the server's connections are built, so they go through its proxy;
      // as in Redirect, a ProxySettings failure (no security manager) leaves no proxy
      try {
         qnext.client.proxy.ProxySettings.getInstance().loadConfig(this);
      } catch (Throwable t) {}
      Redirect redirect = new Redirect();
      // The server's address is a setting: -Dqnext.server, else "server" of qnext.properties.
      String address = AppProperties.getProperty("server",System.getProperty("qnext.server"));
      if (address != null && address.length() > 0) {
         redirect.setServer(address);
      }
      this.server = redirect;
      // Registered before any log-on: the log-on's own events (CONNECT, the IM accounts...) wait
      // in its queue until the client is ready.
      serverEventHandler = new ServerEventHandler(this);
      redirect.addServerEventListener(serverEventHandler);
      // a change of the contact list (a FriendEvent) sends the configuration to the server
      events.addListener(storageManager);
      // a user's new description (the avatar) shows in the user's rows
      events.addListener(new qnext.client.events.PeerEventListener() {
         public void updateEvent(qnext.client.events.PeerEvent event) {
            if (event instanceof qnext.client.events.PeerDescriptionEvent) {
               refreshPeer(((qnext.client.events.PeerDescriptionEvent)event).getUID());
            }
         }
      });
      this.serverConnection = redirect;
      this.connection = redirect;
      this.network = redirect;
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
      stringTable = loaded;
      skinState = loaded;
      parentFrame = loaded;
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

   /** The main window, which shows the contact list. */
   public SkinApplication getContactWindow() {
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
    * The command that starts the client again: this Java with the JVM options, class path and main
    * class it was started with, each part in double quotes (NativeLink.restart splits on them).
    */
   public String getRestartCommand() {
      StringBuilder command = new StringBuilder("\"" + System.getProperty("java.home") + File.separator + "bin" + File.separator + "java\"");
      for (String option : java.lang.management.ManagementFactory.getRuntimeMXBean().getInputArguments()) {
         command.append(" \"").append(option).append('"');
      }
      return command + " -cp \"" + System.getProperty("java.class.path") + "\" qnext.client.Qnext";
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

   /**
    * True once the client has begun to shut down.
    */
   public static boolean isShutdown() {
      return shutdown;
   }

   /**
    * The client takes no new node events from the plug-ins once it has begun to shut down
    * (PeerMenuAPI.addEvent).
    */
   public static boolean isSuspended() {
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


   /** The accounts of this computer and the one in use, under each name the parts read them by. */
   public AccountManager getAccountManager() {
      return accountManager;
   }

   public AccountManager getUserManager() {
      return accountManager;
   }

   public AccountManager accounts() {
      return accountManager;
   }

   public AccountManager getSession() {
      return accountManager;
   }

   public AccountManager getUsers() {
      return accountManager;
   }

   public AccountManager getUserData() {
      return accountManager;
   }

   /** The client itself, as the parts that ask for "the server" of an account read it. */
   public ClientContext getServer() {
      return this;
   }

   /** The known account with that id, or null. */
   public UserAccount getAccount(int id) {
      return accountManager.findAccount(id);
   }

   public UserAccount getCurrentAccount() {
      return accountManager.getActiveAccount();
   }

   public int getCurrentAccountId() {
      return accountManager.getActiveAccount().getId();
   }

   public void addAccount(UserAccount account) {
      accountManager.addAccount(account);
   }

   public void removeAccount(UserAccount account) {
      accountManager.removeAccount(account);
   }

   public SessionMonitor getSessionMonitor() {
      return sessionMonitor;
   }

   public UpnpManager getUpnpManager() {
      return upnpManager;
   }

   /** Keeps the account's configuration in step with the server copy. */
   public ServerConfigSync getStorageManager() {
      return storageManager;
   }

   /**
    * The home tab of the zone window, which opens once it is handed the explorer (set).
    */
   public synchronized qnext.client.explorer.LiveDesktop getExplorerHolder() {
      if (explorerHolder == null) {
         explorerHolder = new qnext.client.explorer.LiveDesktop();
         explorerHolder.setAPI(createLiveExtensionAPI());
      }
      return explorerHolder;
   }

   /** Brings the zone window up (true) or hides it. */
   public void setActive(boolean active) {
      showExplorer(active);
   }

   /** The zone window (created once, at the first call). */
   public synchronized ZoneWindow getZone() {
      if (zone == null) {
         zone = new ZoneWindow(this);
      }
      return zone;
   }

   /**
    * The account's peer server stops taking downloads and only serves uploads.
    */
   public void setUploadOnly() {
      accountManager.getActiveAccount().serverSettings.setUploadOnly(true);
   }

   /**
    * Starts the client's networking after the log-on: the activity monitor runs, the client's
    * server takes the contacts' links on the port reported at log-on and the pulse links to them.
    */
   public synchronized void startNetworking() {
      serviceMonitor.start();
      try {
         peerManager.start(getClientInfo());
      } catch (java.io.IOException exc) {
         exc.printStackTrace();
      }
      peerManager.startPulse();
      loadServerUrls();
   }

   /**
    * Fetches the addresses of the server's web pages (code=address: URLBB the ad bar, URLQN the
    * Qnext site...) into the server properties and the skin's string table, where the menus and
    * the skin's actions look them up. Without an answer the codes stay unresolved.
    */
   public void loadServerUrls() {
      try {
         qnext.client.internal.ServerResponse response = server.urlList();
         if (response == null || response.getErrorCode() != 1) {
            return;
         }
         java.util.List list = (java.util.List)response.getServerData();
         java.util.Hashtable table = new java.util.Hashtable();
         for (int i = 0; i < list.size(); i++) {
            String entry = (String)list.get(i);
            int eq = entry.indexOf('=');
            if (eq > 0) {
               table.put(entry.substring(0,eq),entry.substring(eq + 1));
            }
         }
         serverProperties.putAll(table);
         if (skin != null) {
            skin.addStrings(table);
         }
      } catch (RuntimeException exc) {
         exc.printStackTrace();
      }
   }

   /** Sends the client's events to the server, under each name it is read by. */
   public ClientEventPump getEventSender() {
      return eventPump;
   }

   public ClientEventPump getEventQueue() {
      return eventPump;
   }

   /**
    * True while no background work of the client is running (no action task, no configuration
    * update waiting), so it may shut down.
    */
   public boolean isIdle() {
      return !ActionTask.isBusy() && !storageManager.isSuspended();
   }

   /** The uid of the account in use (0 before the log-on). */
   public int getOwnUid() {
      return accountManager.getActiveAccount().getId();
   }

   public int getUserId() {
      return getOwnUid();
   }

   public int getClientUID() {
      return getOwnUid();
   }

   public int getUid() {
      return getOwnUid();
   }

   /**
    * Shuts the client down the way its main window does, starting it again when asked.
    */
   public void shutdown(boolean restart) {
      if (mainWindow != null) {
         mainWindow.stop(restart);
      }
   }

   /** The handlers of the open peer links (PeerThread.getHandler); all end at a restart. */
   public final PeerThreadRegistry peerThreads = new PeerThreadRegistry(this);

   /** What the peer node menus hold for users until they are on line (PeerMenuAPI.addPendingObject). */
   public final qnext.client.pending.PendingManager pendingObjects = new qnext.client.pending.PendingManager();
   {
      pendingObjects.setServer(this);
   }

   /** The spell check engine and dictionaries of the plug-in APIs: none, no plug-in checks spelling. */
   public final com.zalrelix.spellchecker.WordDictionary wordDictionary = null;
   public final com.zalrelix.spellchecker.UserDictionary userDictionary = null;
   public final com.zalrelix.spellchecker.SpellChecker spellChecker = null;

   /** The local UDP manager of the plug-in APIs: none, the client talks to peers over TCP. */
   public final qnext.services.api.UDPAPI udpManager = null;

   /** The loaded plug-ins of each kind, each under its identification (see PluginLoader). */
   private final qnext.services.support.ServiceRegistry clientRegistry = new qnext.services.support.ServiceRegistry();
   private final qnext.services.support.ServiceRegistry serviceRegistry = new qnext.services.support.ServiceRegistry();
   private final qnext.services.support.ServiceRegistry configurationRegistry = new qnext.services.support.ServiceRegistry();
   private final qnext.services.support.ServiceRegistry liveExtensionRegistry = new qnext.services.support.ServiceRegistry();
   private final qnext.services.support.ServiceRegistry httpApplicationRegistry = new qnext.services.support.ServiceRegistry();

   /**
    * Loads the plug-ins (peer node menus, services with their clients and configurations) at the
    * start; returns how many were registered.
    */
   public int loadServices() {
      return qnext.services.support.PluginLoader.loadPlugins(this);
   }

   /**
    * The start's "start services" step (StartupThread): loads the plug-ins. A plug-in that can't
    * be loaded is left out without failing the start.
    */
   public boolean initializeServer() {
      loadServices();
      storageManager.restoreMenuData();
      serverRunning = true;
      getPersistence().load();
      return true;
   }

   private volatile boolean serverRunning = false;
   private final qnext.client.live.LiveZoneManager liveZoneManager = new qnext.client.live.LiveZoneManager(this);
   private final MenuList httpApplications = new MenuList();

   /** True from the start's "start services" step until stopServer. */
   public boolean isServerRunning() {
      return serverRunning;
   }

   /**
    * Closes the live extensions and web applications the plug-ins opened and the peer node
    * menus, as the client shuts down.
    */
   public void stopServer() {
      serverRunning = false;
      liveZoneManager.closeAll();
      Object[] applications = httpApplications.toArray();
      httpApplications.clear();
      for (int i = 0; i < applications.length; i++) {
         try {
            ((qnext.client.implement.HTTPApplication)applications[i]).close();
         } catch (RuntimeException exc) {
            exc.printStackTrace();
         }
      }
      // The peer node menus the start loaded close too, and the plug-ins' instance data is saved.
      Object[] menus = menuList.toArray();
      for (int i = 0; i < menus.length; i++) {
         try {
            ((qnext.client.implement.PeerNodeMenu)menus[i]).close();
         } catch (RuntimeException exc) {
            exc.printStackTrace();
         }
      }
      synchronized (this) {
         if (instanceStore != null) {
            instanceStore.save();
         }
      }
   }

   /** Opens, finds and closes the live extensions (the zone window's panels). */
   public qnext.client.live.LiveZoneManager getLiveZoneManager() {
      return liveZoneManager;
   }

   /** The live extensions that are open, in the order opened. */
   public MenuList getLiveZonePanels() {
      return liveZoneManager.getPanels();
   }

   /** A plug-in API for a live extension of this client. */
   private qnext.services.api.LiveExtensionAPI createLiveExtensionAPI() {
      qnext.services.api.LiveExtensionAPI api = new qnext.services.api.LiveExtensionAPI(new qnext.services.api.SkinAPI(this));
      api.setServer(this);
      return api;
   }

   /** The web applications the plug-ins opened (createHTTPApplication). */
   public MenuList getHttpApplications() {
      return httpApplications;
   }

   public qnext.services.support.ServiceRegistry getClientRegistry() {
      return clientRegistry;
   }

   public qnext.services.support.ServiceRegistry getClientTemplates() {
      return clientRegistry;
   }

   public qnext.services.support.ServiceRegistry getServiceRegistry() {
      return serviceRegistry;
   }

   public qnext.services.support.ServiceRegistry getServiceTemplates() {
      return serviceRegistry;
   }

   public qnext.services.support.ServiceRegistry getServices() {
      return serviceRegistry;
   }

   public qnext.services.support.ServiceRegistry getConfigurations() {
      return configurationRegistry;
   }

   public qnext.services.support.ServiceRegistry getConfigurationTemplates() {
      return configurationRegistry;
   }

   public qnext.services.support.ServiceRegistry getLiveExtensionTemplates() {
      return liveExtensionRegistry;
   }

   public qnext.services.support.ServiceRegistry getHTTPApplicationTemplates() {
      return httpApplicationRegistry;
   }

   /** A new object of the plug-in's class for a zone of its own, or null when none is loaded. */
   public qnext.client.implement.PeerClient createClient(String id) {
      return (qnext.client.implement.PeerClient)clientRegistry.create(id);
   }

   public qnext.client.implement.PeerService createService(String id) {
      return (qnext.client.implement.PeerService)serviceRegistry.create(id);
   }

   /** A configuration comes with its API, ready for its dialog. */
   public qnext.client.implement.PeerConfiguration createConfiguration(String id) {
      qnext.client.implement.PeerConfiguration configuration = (qnext.client.implement.PeerConfiguration)configurationRegistry.create(id);
      if (configuration != null) {
         configuration.setAPI(new qnext.services.api.ConfigurationAPI(this));
      }
      return configuration;
   }

   public qnext.client.implement.LiveZonePanel createLiveExtension(String id) {
      qnext.client.implement.LiveZonePanel panel = (qnext.client.implement.LiveZonePanel)liveExtensionRegistry.create(id);
      if (panel != null) {
         panel.setAPI(createLiveExtensionAPI());
      }
      return panel;
   }

   public qnext.client.implement.HTTPApplication createHTTPApplication(String id) {
      qnext.client.implement.HTTPApplication application = (qnext.client.implement.HTTPApplication)httpApplicationRegistry.create(id);
      if (application != null) {
         httpApplications.add(application);
      }
      return application;
   }

   /** The icons of files, folders and contacts that the plug-in APIs hand out. */
   private final qnext.services.api.IconAPI iconManager = new qnext.services.api.IconAPI();

   /** Builds the theme menu and applies the chosen theme. */
   private final qnext.services.menu.ThemesMenuHandler themesHandler = new qnext.services.menu.ThemesMenuHandler(this);

   /** The protocols (IM networks) the peer node menus added to the contact list. */
   private final List clientSubscribers = Collections.synchronizedList(new ArrayList());

   public qnext.services.api.IconAPI getIconManager() {
      return iconManager;
   }

   public qnext.services.api.IconAPI getIcons() {
      return iconManager;
   }

   public qnext.services.menu.ThemesMenuHandler getThemesHandler() {
      return themesHandler;
   }

   public List getClientSubscribers() {
      return clientSubscribers;
   }

   private qnext.services.support.InstanceStore instanceStore = null;
   private com.zalrelix.cache.CacheManager cacheManager = null;
   private com.zalrelix.cache.CacheManager coverCacheManager = null;

   /**
    * The folder of the account in use, in the user's application directory and named by the
    * account's id, ending with a separator; it is made when missing.
    */
   public String getAccountPath() {
      String path = getUserHome() + accountManager.getActiveAccount().getId() + File.separator;
      new File(path).mkdirs();
      return path;
   }

   /**
    * The persistent instance data of the account in use (instance.dat in its folder). When the
    * account changes, the last account's changes are saved and the new account's data read.
    */
   public synchronized qnext.services.support.InstanceStore getInstanceStore() {
      File file = new File(getAccountPath() + "instance.dat");
      if (instanceStore == null || !instanceStore.getFile().equals(file)) {
         if (instanceStore != null) {
            instanceStore.save();
         }
         instanceStore = new qnext.services.support.InstanceStore(file);
      }
      return instanceStore;
   }

   /** The disk cache of assets (cache in the user's application directory). */
   public synchronized com.zalrelix.cache.CacheManager getCacheManager() {
      if (cacheManager == null) {
         cacheManager = new com.zalrelix.cache.CacheManager(new File(getUserHome() + "cache"));
      }
      return cacheManager;
   }

   /** The disk cache of full-size covers (cache/covers in the user's application directory). */
   public synchronized com.zalrelix.cache.CacheManager getCoverCacheManager() {
      if (coverCacheManager == null) {
         coverCacheManager = new com.zalrelix.cache.CacheManager(new File(getUserHome() + "cache" + File.separator + "covers"));
      }
      return coverCacheManager;
   }

   /** The uid of the account in use, as the peer node menus read it. */
   public int getLocalUid() {
      return accountManager.getLocalUid();
   }

   /**
    * True when the setting "debug" lists the token (tokens separated by commas or blanks, any
    * case): the plug-ins then trace that part of their work.
    */
   public boolean hasDebugToken(String token) {
      String[] tokens = AppProperties.getProperty("debug","").split("[,;\\s]+");
      for (int i = 0; i < tokens.length; i++) {
         if (tokens[i].length() > 0 && tokens[i].equalsIgnoreCase(token)) {
            return true;
         }
      }
      return false;
   }

   /**
    * Removes the nodes that the peer node menus made for a user from the contact list, and the
    * menus let go of what they hold for it (PeerNodeMenu.nodeRemove: a chat window, options).
    */
   public void removeMenuNodes(int uid) {
      qnext.client.user.PeerTree tree = accountManager.getPeerTree();
      java.util.ArrayList nodes = tree.findNodesByUid(uid);
      for (int i = 0; i < nodes.size(); i++) {
         qnext.client.user.PeerNode node = (qnext.client.user.PeerNode)nodes.get(i);
         if (node.getParent() != null) {
            tree.removeChild(node.getParent(),node);
         }
      }
      for (int i = 0; i < menuList.size(); i++) {
         ((qnext.client.implement.PeerNodeMenu)menuList.get(i)).nodeRemove(uid);
      }
   }

   /** The loaded peer node menu that opens a contact (its isDefault), or null. */
   public qnext.client.implement.PeerNodeMenu getPeerNodeMenu() {
      for (int i = 0; i < menuList.size(); i++) {
         qnext.client.implement.PeerNodeMenu menu = (qnext.client.implement.PeerNodeMenu)menuList.get(i);
         if (menu.isDefault()) {
            return menu;
         }
      }
      return null;
   }

   private com.zalrelix.skin.theme.Theme currentTheme = null;
   private final java.util.Map themeOriginalColors = new java.util.HashMap();

   /**
    * Applies a theme found by the themes menu (by its jar's name without the extension), or the
    * skin's own colours ("default", and any name of no loaded theme); "static" keeps the skin's
    * colours with the background image of the settings. The colours the last theme set are put
    * back first, and the choice is kept in the setting "theme".
    */
   public synchronized void applyTheme(String name, com.zalrelix.skin.BackgroundImageSettings background) {
      if (skin != null) {
         for (java.util.Iterator i = themeOriginalColors.entrySet().iterator(); i.hasNext();) {
            java.util.Map.Entry e = (java.util.Map.Entry)i.next();
            skin.setColor((String)e.getKey(),(java.awt.Color)e.getValue());
         }
      }
      themeOriginalColors.clear();
      // the themes of the installation are found by the themes menu's loader (once)
      themesHandler.getThemeHeaders();
      com.zalrelix.skin.theme.Theme theme = application.getThemeManager().findTheme(name);
      if (theme == null) {
         Properties values = new Properties();
         if (background != null && background.getBackgroundImage() != null) {
            values.setProperty("Background.Image",background.getBackgroundImage());
            values.setProperty("Background.Mode",Integer.toString(background.getBackgroundMode()));
         }
         theme = new com.zalrelix.skin.theme.Theme(new com.zalrelix.skin.theme.Theme.Description(name,""),null,values);
      } else if (skin != null) {
         for (java.util.Iterator i = theme.getValueNames().iterator(); i.hasNext();) {
            String key = (String)i.next();
            String value = theme.getValue(key).trim();
            if (value.startsWith("#")) {
               try {
                  java.awt.Color color = java.awt.Color.decode(value);
                  themeOriginalColors.put(key,skin.resolveColor(key,null));
                  skin.setColor(key,color);
               } catch (NumberFormatException exc) {
                  // a value that is no colour is not the skin's
               }
            }
         }
      }
      currentTheme = theme;
      AppProperties.updateProperties(getUserHome() + "qnext.properties",new String[][] { { "theme",name } });
   }

   /** The theme in use: the skin's own colours ("default") until one is applied. */
   public synchronized com.zalrelix.skin.theme.Theme getCurrentTheme() {
      if (currentTheme == null) {
         currentTheme = new com.zalrelix.skin.theme.Theme(new com.zalrelix.skin.theme.Theme.Description("default",""),null,new Properties());
      }
      return currentTheme;
   }

   /** Paints the client's windows again with the colours of the theme in use. */
   public void refreshTheme() {
      Window[] windows = Window.getWindows();
      for (int i = 0; i < windows.length; i++) {
         windows[i].repaint();
      }
   }

   /** The loaded peer node menu of that name (ignoring case), or null. */
   public qnext.client.implement.PeerNodeMenu createPeerNodeMenu(String name) {
      for (int i = 0; i < menuList.size(); i++) {
         qnext.client.implement.PeerNodeMenu menu = (qnext.client.implement.PeerNodeMenu)menuList.get(i);
         if (menu.getName().equalsIgnoreCase(name)) {
            return menu;
         }
      }
      return null;
   }

   /** How this computer connects (a restricted installation, a proxy), as the log-on reports it. */
   public NetworkSettings getNetworkSettings() {
      return new NetworkSettings(isRestricted(),qnext.client.proxy.ProxySettings.getInstance().isProxyActive());
   }

   /**
    * The port the client reports at log-on for the connections of its peers: the one its own
    * server listens on, started here on the configured TCP port (0: any free port).
    */
   public int getClientInfo() {
      int port = qnext.client.proxy.ProxySettings.getInstance().getSettings().getTcpPort();
      try {
         return peerManager.start(port);
      } catch (IOException exc) {
         exc.printStackTrace();
         return port;
      }
   }

   /**
    * Ends an automatic log-on: the account is now logging in (until the start is finalized) and
    * the list of accounts is saved.
    */
   public void finishLogon() {
      accountManager.getActiveAccount().setLoggingIn(true);
      refreshAccounts();
   }

   /** Writes the list of accounts after one was changed. */
   public void refreshAccounts() {
      try {
         accountManager.save();
      } catch (IOException exc) {
         exc.printStackTrace();
      }
   }

   /** Writes the list of accounts and reads it back (after an account was upgraded). */
   public void reloadAccounts() {
      refreshAccounts();
      accountManager.load();
   }

   /** The uid of the account in use, as the parts that ask for the client's uid read it. */
   public int getUID() {
      return getOwnUid();
   }

   /**
    * The configuration of the account in use, which takes the data the server hands at log-on.
    */
   public ServerConfigSync getConfiguration() {
      return storageManager;
   }

   /**
    * The account was changed in the contact list (order of groups and folders, e-mail accounts):
    * it is saved here and sent to the server.
    */
   public void saveUserAccount() {
      storageManager.updateServer(true);
   }

   public void saveOrder() {
      saveUserAccount();
   }

   /**
    * A contact was added to the contact list: the list is saved and sent to the server, and the
    * contact is given the kept shares it is the audience of.
    */
   public void contactAdded(int uid) {
      saveUserAccount();
      getZoneManager().contactAdded(uid);
   }

   /** A contact was given another name in the contact list: the list is saved and sent. */
   public void peerRenamed(int uid, String name) {
      saveUserAccount();
   }

   /** Writes the client's settings (the accounts and their windows) to the user's files. */
   public void saveSettings() {
      refreshAccounts();
   }

   public void saveLocalConfiguration() {
      refreshAccounts();
   }

   /**
    * True once the main window shows the contact list and the explorer: the server's events that
    * came before wait until then.
    */
   public boolean isReady() {
      synchronized (this) {
         if (explorerHolder == null) {
            return false;
         }
      }
      return mainWindow != null && mainWindow.getUserTree() != null;
   }

   /** Instant messages are not taken (setting "messaging_disabled"). */
   public static boolean isMessagingDisabled() {
      return AppProperties.getProperty("messaging_disabled","false").equalsIgnoreCase("true");
   }

   /** Redraws the node in the contact list. */
   public void refreshNode(qnext.client.user.PeerNode node) {
      accountManager.getPeerTree().getTreeModel().nodeChanged(node.getNode());
   }

   /** Redraws the node with all it holds in the contact list. */
   public void refreshTree(qnext.client.user.PeerNode node) {
      accountManager.getPeerTree().getTreeModel().nodeStructureChanged(node.getNode());
   }

   /**
    * Shows the own avatar where the client shows the account: the account panel and the own node
    * of the contact list.
    */
   public void refreshOwnAvatar() {
      if (mainWindow != null) {
         mainWindow.updateStatus();
      }
      if (gui != null && gui.getAccountPanel() != null) {
         gui.getAccountPanel().scheduleAvatarRefresh();
      }
      qnext.client.user.PeerNode own = accountManager.getPeerTree().findNodeByUid(getOwnUid());
      if (own != null) {
         refreshNode(own);
      }
   }

   public void avatarChanged() {
      refreshOwnAvatar();
   }

   /**
    * The local user's own node in the contact list, which lists the user's shared zones as its
    * external nodes; null before the log-on.
    */
   public qnext.client.user.PeerNodeClient getNodeRegistry() {
      qnext.client.user.PeerNode own = accountManager.getPeerTree().findNodeByUid(getOwnUid());
      return own instanceof qnext.client.user.PeerNodeClient ? (qnext.client.user.PeerNodeClient)own : null;
   }

   /**
    * Shows the account's zones, except the hidden ones, as the zone rows of the user's own node,
    * where the contact list and the shares page find them; rows of zones no longer listed go.
    * Own zones carry no type or flags of a peer.
    */
   public void refreshZones() {
      qnext.client.user.PeerNodeClient own = getNodeRegistry();
      if (own == null) {
         return;
      }
      qnext.client.user.AccountZoneList zones = accountManager.getActiveAccount().getZones();
      qnext.client.user.ExternalNodeList rows = own.getPeerExternalNodeList();
      qnext.client.user.ExternalNode[] shown = rows.toArray();
      for (int i = 0; i < shown.length; i++) {
         qnext.client.user.Zone zone = zones.getZone(shown[i].getZoneId());
         if (zone == null || zone.isHidden()) {
            rows.removeNode(shown[i].getZoneId());
         }
      }
      qnext.client.user.Zone[] list = zones.getZones();
      for (int i = 0; i < list.length; i++) {
         if (!list[i].isHidden()) {
            rows.addNode(list[i].getName(),list[i].getDescription().getText(),0,list[i].getUID(),0);
         }
      }
   }

   /** Shows the properties of the contact with that uid (the name is the contact's name). */
   public void showProperties(int uid, String name) {
      qnext.client.user.PeerNode node = accountManager.getPeerTree().findNodeByUid(uid);
      if (node != null && mainWindow != null && mainWindow.getUserTree() != null) {
         mainWindow.getUserTree().showPropertiesDialog(node,getMainFrame());
      }
   }

   /**
    * Opens a contact's event through the service that posted it; an event its service takes is
    * removed from the contact's nodes, which are drawn again.
    * A notice (an event of no service, as a contact's coming on line) is removed when taken, as
    * the tray's Receive (EventManager.receive) takes it.
    */
   public void handleNodeEvent(qnext.client.user.PeerNode node, qnext.client.user.NodeEvent event) {
      if (event.getHandler() == null || event.getHandler().eventActivated(node.getUID(),event)) {
         java.util.ArrayList nodes = accountManager.getPeerTree().findNodesByUid(node.getUID());
         for (int i = 0; i < nodes.size(); i++) {
            qnext.client.user.PeerNode each = (qnext.client.user.PeerNode)nodes.get(i);
            each.event.removeEvent(event);
            refreshNode(each);
         }
      }
   }

   /**
    * A user's nodes have new events: they move up in the contact list (online ones, see
    * ContactTree.resortNodes) and are drawn again.
    */
   public void notifyNodeEvent(int uid) {
      if (mainWindow != null && mainWindow.getUserTree() != null) {
         mainWindow.getUserTree().resortNodes(uid);
      }
      refreshPeer(uid);
   }

   /** Draws the rows of a user again. */
   public void refreshPeer(int uid) {
      java.util.ArrayList nodes = accountManager.getPeerTree().findNodesByUid(uid);
      for (int i = 0; i < nodes.size(); i++) {
         refreshNode((qnext.client.user.PeerNode)nodes.get(i));
      }
   }

   /** The requests sent to peers that wait for their answer. */
   public PendingRequestList getPendingRequests() {
      return pendingRequests;
   }

   /**
    * The tabs of the zone window (its live extensions), under each name the parts read them by;
    * null until the zone window is initialized.
    */
   public qnext.client.live.LiveContent getLiveZoneWindow() {
      return getZone().getLiveContent();
   }

   public qnext.client.live.LiveContent getMainTabs() {
      return getLiveZoneWindow();
   }

   public qnext.client.live.LiveContent getExplorerTabs() {
      return getLiveZoneWindow();
   }

   public qnext.client.live.LiveContent getTabbedPane() {
      return getLiveZoneWindow();
   }

   public qnext.client.live.LiveContent getToolbar() {
      return getLiveZoneWindow();
   }

   /**
    * Shows the zone window (restored and in front), or hides it.
    */
   public void showExplorer(boolean show) {
      ZoneWindow window = getZone();
      if (show) {
         if (window.getExtendedState() == java.awt.Frame.ICONIFIED) {
            window.setExtendedState(java.awt.Frame.NORMAL);
         }
         window.setVisible(true);
         window.toFront();
      } else {
         window.setVisible(false);
      }
   }

   /** True while the account in use is logged on. */
   public boolean isLoggedOn() {
      return accountManager.isLoggedIn();
   }

   /** Shows the node with what it holds again (after it was renamed or its threads changed). */
   public void addPeer(qnext.client.user.PeerNode node) {
      refreshTree(node);
   }

   /** Shows the node again (after its name changed). */
   public void updatePeer(qnext.client.user.PeerNode node) {
      refreshNode(node);
   }

   /** The tabs of the zone window, whose tools follow the account's name. */
   public qnext.client.live.LiveContent getMainWindow() {
      return getLiveZoneWindow();
   }

   /**
    * Forgets a user whose last node left the contact list: what the peer node menus held for the
    * user until they come on line is dropped.
    */
   public void removePeer(int uid) {
      pendingObjects.remove(uid);
   }

   private qnext.client.pending.Persistence persistence = null;

   /** Keeps the events that wait for later (pending and node events) across restarts. */
   public synchronized qnext.client.pending.Persistence getPersistence() {
      if (persistence == null) {
         persistence = new qnext.client.pending.Persistence(this);
      }
      return persistence;
   }

   /** The peer node menu (a plug-in's contact service) of that name, or null. */
   public qnext.client.implement.PeerNodeMenu getMenu(String name) {
      Object[] menus = menuList.toArray();
      for (int i = 0; i < menus.length; i++) {
         qnext.client.implement.PeerNodeMenu menu = (qnext.client.implement.PeerNodeMenu)menus[i];
         if (menu.getName() != null && menu.getName().equals(name)) {
            return menu;
         }
      }
      return null;
   }

   public qnext.client.implement.PeerNodeMenu getPeerMenu(String name) {
      return getMenu(name);
   }

   /** The contacts of the account in use, as the parts that ask for the peer network read them. */
   public AccountManager getNetwork() {
      return accountManager;
   }

   /** The account in use, as the parts that ask for the local user's profile read it. */
   public UserAccount getProfile() {
      return accountManager.getActiveAccount();
   }

   /** True when the setting "debug" lists that part of the client's work (see hasDebugToken). */
   public boolean isLogEnabled(String part) {
      return hasDebugToken(part);
   }

   private qnext.client.helpdesk.HelpDeskManager helpDeskManager = null;

   /** The help desk sessions (remote help given or taken) and the offers this client made. */
   public synchronized qnext.client.helpdesk.HelpDeskManager getHelpDeskManager() {
      if (helpDeskManager == null) {
         helpDeskManager = new qnext.client.helpdesk.HelpDeskManager(this);
      }
      return helpDeskManager;
   }

   public qnext.client.helpdesk.HelpDeskManager getHelpDesk() {
      return getHelpDeskManager();
   }

   /**
    * The web access and help desk accounts service among the loaded plug-ins (HTTP applications
    * or services), or null when no plug-in gives it.
    */
   public qnext.client.implement.HTTPHelpDesk getAccounts() {
      Object[][] loaded = { httpApplicationRegistry.toArray(),serviceRegistry.toArray() };
      for (int i = 0; i < loaded.length; i++) {
         for (int j = 0; j < loaded[i].length; j++) {
            if (loaded[i][j] instanceof qnext.client.implement.HTTPHelpDesk) {
               return (qnext.client.implement.HTTPHelpDesk)loaded[i][j];
            }
         }
      }
      return null;
   }

   /** The name of the skin in use (its description's name). */
   public String getSkinName() {
      return skin == null ? "" : skin.getName();
   }

   /**
    * A contact came on line (or left): the contact list shows it, and what waits for the contact
    * (pending events of the peer node menus) is delivered once it is on line.
    */
   public void updateOnline(qnext.client.user.PeerNodeClient node, boolean online) {
      refreshNode(node);
      if (online) {
         pendingObjects.process(node.getUID());
      }
   }

   /** The disk cache of assets, as the parts that look up cached details read it. */
   public com.zalrelix.cache.CacheManager getAssets() {
      return getCacheManager();
   }

   /** The peer node menu of the game offers ("Game Event"), or null when it is not loaded. */
   public qnext.client.izones.GameEventMenu getGameEventMenu() {
      qnext.client.implement.PeerNodeMenu menu = getMenu("Game Event");
      return menu instanceof qnext.client.izones.GameEventMenu ? (qnext.client.izones.GameEventMenu)menu : null;
   }

   /** The client plays no sounds (setting "sound_muted"). */
   public static boolean isSoundMuted() {
      return AppProperties.getProperty("sound_muted","false").equalsIgnoreCase("true");
   }

   /** The uid of the account in use, as the parts that look up the own description read it. */
   public int getServerId() {
      return getOwnUid();
   }

   /** The folder of the account in use (its avatar, its data), ending with a separator. */
   public String getDirectory() {
      return getAccountPath();
   }

   /**
    * Saves the account's configuration (after a plug-in changed its part): locally, then to the
    * server.
    */
   public void saveConfiguration() {
      storageManager.updateServer(true);
   }

   /** The tree of the open peer links (the connections the client server took). */
   public javax.swing.tree.DefaultTreeModel getModel() {
      return peerThreads.getTreeModel();
   }

   /** An open link to the contact of that uid (a free one first), or null. */
   public PeerThread getPeerThread(int uid) {
      qnext.client.user.PeerNode node = accountManager.getActiveAccount().getPeerTree().findNodeByUid(uid);
      if (node == null) {
         return null;
      }
      PeerThread thread = node.threads.getFreeThread();
      return thread != null ? thread : node.threads.getPrimary();
   }

   /**
    * Opens a link to the contact (mode: the kind of request it serves, PendingRequest.KIND_...);
    * the pending request of that id is told when the link is up or has failed.
    */
   public PeerThread connectPeer(qnext.client.user.PeerNodeClient peer, int mode, int requestId) {
      return connect(peer, mode, requestId, false);
   }

   /** As connectPeer; a persistent link stays open when the contact's links are shut down. */
   public PeerThread connect(qnext.client.user.PeerNodeClient peer, int mode, int requestId, boolean persistent) {
      if (peer == null) {
         PendingRequest request = pendingRequests.findRequest(requestId);
         if (request != null) {
            pendingRequests.removeRequest(request);
            request.notifyCallback(false);
         }
         return null;
      }
      return PeerThread.connect(this, peer, persistent, requestId);
   }

   /**
    * Closes the contact's links and forgets its address; when the server knows where it is on
    * line, a new link is opened (in the background).
    */
   public void resetPeer(final qnext.client.user.PeerNode node) {
      if (!(node instanceof qnext.client.user.PeerNodeClient)) {
         return;
      }
      final qnext.client.user.PeerNodeClient client = (qnext.client.user.PeerNodeClient)node;
      client.threads.closeAll(false, true, true);
      client.setIP("0.0.0.0-0:0.0.0.0-0");
      Thread reconnect = new Thread(threadGroup, "Reset peer " + client.getUID()) {
         public void run() {
            if (client.refreshIP(ClientContext.this) && client.isIPSet()) {
               connectPeer(client, 0, 0);
            }
         }
      };
      reconnect.setDaemon(true);
      reconnect.start();
   }

   /** The uids of the contacts this client has links with. */
   public PeerUidList getPeerList() {
      return peerList;
   }

   private final PeerUidList peerList = new PeerUidList();

   /** The client's own server, which takes the links contacts open to this client. */
   private final ClientServer peerManager = new ClientServer(this);

   public ClientServer getPeerManager() {
      return peerManager;
   }

   /** The HTTP connections of the client's port that wait for their child connects (HTTPData). */
   public final ChildConnectPool peerHandler = new ChildConnectPool(this);

   /** A trace flag of the "debug" setting (hasDebugToken). */
   public boolean isDebugEnabled(String part) {
      return hasDebugToken(part);
   }

   /** The account in use. */
   public UserAccount getUser() {
      return accountManager.getActiveAccount();
   }

   /** The users the account keeps apart (its ban list): a listed user is met as a stranger. */
   public qnext.client.user.SessionRegistry getAccessList() {
      return accountManager.getActiveAccount().getBanList();
   }

   /** The client's zones and the contacts' zones open in the zone window, under each name read. */
   private final qnext.client.zone.ZoneManager zoneManager = new qnext.client.zone.ZoneManager(this);

   public qnext.client.zone.ZoneManager getZoneManager() {
      return zoneManager;
   }

   public qnext.client.zone.ZoneManager getWindows() {
      return zoneManager;
   }

   public qnext.client.zone.ZoneManager getZoneHost() {
      return zoneManager;
   }

   public qnext.client.zone.ZoneManager getZoneController() {
      return zoneManager;
   }

   public qnext.client.zone.ZoneManager getZoneLauncher() {
      return zoneManager;
   }

   /** The menus of the instanced services (games) offered to a contact. */
   private final qnext.client.izones.ZoneMenu instanceManager = new qnext.client.izones.ZoneMenu(this);

   public qnext.client.izones.ZoneMenu getInstanceManager() {
      return instanceManager;
   }

   /** The client's own settings, under each name they are read by. */
   private final ClientPreferences preferences = new ClientPreferences(this);

   public ClientPreferences getPreferences() {
      return preferences;
   }

   public ClientPreferences getConfig() {
      return preferences;
   }

   public ClientPreferences getClientSettings() {
      return preferences;
   }

   /** Loads the skin's variants (loadSubskin): the client itself. */
   public final ClientContext skinManager = this;

   /** Applies the skin variant (the theme of that id) and draws the windows again. */
   public void loadSubskin(String id) {
      applyTheme(id,null);
      refreshTheme();
   }

   /** The skin changed: every window is drawn again. */
   public void refreshSkin() {
      refreshTheme();
   }

   /** The proxies the client knows: the contact tree's proxies node (PeerTree.findProxy). */
   public qnext.client.user.PeerTree getProxyRegistry() {
      return accountManager.getPeerTree();
   }

   /**
    * Where the contact is: 1 on this client's network (the server sees both at one address), 2
    * elsewhere, 0 when either address is not known.
    */
   public int resolveLocation(qnext.client.user.PeerNodeClient client) {
      qnext.client.user.PeerNodeClient own = getNodeRegistry();
      if (own == null || !own.isIPSet() || !client.isIPSet()) {
         return 0;
      }
      String[] mine = own.getIPList(false);
      String[] theirs = client.getIPList(false);
      if (mine.length < 2 || theirs.length < 2) {
         return 0;
      }
      String host = new qnext.client.user.HostPort(mine[1]).getHost();
      return host.equals(new qnext.client.user.HostPort(theirs[1]).getHost()) ? 1 : 2;
   }

   public final qnext.client.zone.ZoneManager views = zoneManager;
   public final qnext.client.zone.ZoneManager zoneStore = zoneManager;

   /** Brings the node (and the nodes under it) up to date with the zone's audience, see ZoneManager.syncZone. */
   public void syncZone(qnext.client.user.PeerNode node, qnext.client.user.Zone zone, boolean recursive, boolean force, boolean allowProxied) {
      zoneManager.syncZone(node,zone,recursive,force,allowProxied);
   }

   public void shareZone(Object[] nodes, qnext.client.user.Zone zone, boolean recursive, boolean force, boolean allowProxied) {
      zoneManager.shareZone(nodes,zone,recursive,force,allowProxied);
   }

   /** The handler of the server's events. */
   public synchronized ServerEventHandler getServerEventHandler() {
      return serverEventHandler;
   }

   /** Opens the zone of a contact (an external node below the contact) with the parameters. */
   public qnext.client.zone.ZoneLinks openExternalChat(qnext.client.user.PeerNodeClient owner, qnext.client.user.ExternalNode node, java.util.Hashtable params) {
      return zoneManager.open(owner.getUID(),node.getZoneId(),node.getZoneName(),params,true);
   }

   /** Opens the contact's zone in the zone window. */
   public void showZoneWindow(qnext.client.user.PeerNodeClient owner, qnext.client.user.ExternalNode node, java.awt.Window parent) {
      zoneManager.open(owner.getUID(),node.getZoneId(),node.getZoneName(),null,true);
   }

   /** Shows the properties of the contact whose zone the node is, over the parent window. */
   public void showProperties(qnext.client.user.PeerNodeClient owner, qnext.client.user.ExternalNode node, java.awt.Window parent) {
      if (owner != null && mainWindow != null && mainWindow.getUserTree() != null) {
         mainWindow.getUserTree().showPropertiesDialog(owner,parent instanceof JFrame ? (JFrame)parent : getMainFrame());
      }
   }

   /**
    * The number the client gives a loaded service (its position among the services, from 1); 0
    * for a service that is not loaded.
    */
   public int getServiceResource(String id) {
      Object service = getServices().getService(id);
      Object[] all = getServices().toArray();
      for (int i = 0; service != null && i < all.length; i++) {
         if (all[i] == service) {
            return i + 1;
         }
      }
      return 0;
   }

   public int getWizardUserId(String id) {
      return getServiceResource(id);
   }

   /** The folder the plug-ins' code paths are given relative to (ending with '/'). */
   public String getBaseUrl() {
      return new java.io.File(getInstallDirectory()).getAbsolutePath().replace(java.io.File.separatorChar,'/') + "/";
   }

   /** A trace flag of the "debug" setting (hasDebugToken). */
   public boolean hasFlag(String flag) {
      return hasDebugToken(flag);
   }

   public com.zalrelix.cache.CacheManager getCache() {
      return getCacheManager();
   }

   /** The loaded service of that name, or null. */
   public qnext.client.implement.PeerService getService(String name) {
      return (qnext.client.implement.PeerService)getServices().getService(name);
   }

   /** True when this client's connections go out directly, not through a proxy server. */
   public boolean isDirectConnection() {
      return !qnext.client.proxy.ProxySettings.getInstance().isProxyActive();
   }

   /** How this client is connected, as the account panel shows it. */
   public NetworkSettings getConnection() {
      return getNetworkSettings();
   }

   private final PresetManager presetManager = new PresetManager(this);
   private final AddressManager addressManager = new AddressManager();
   private com.zalrelix.cache.CacheManager taskCache = null;

   /** The user's presets (the theme) the windows are built with. */
   public PresetManager getPresetManager() {
      return presetManager;
   }

   /** The network addresses of this computer. */
   public AddressManager getAddressManager() {
      return addressManager;
   }

   /** The cache of the contacts' details (the assets cache). */
   public com.zalrelix.cache.CacheManager getContactCache() {
      return getCacheManager();
   }

   /** The cache of media (the covers). */
   public com.zalrelix.cache.CacheManager getMediaCache() {
      return getCoverCacheManager();
   }

   /** The cache of the tasks' data (cache/tasks in the user's application directory). */
   public synchronized com.zalrelix.cache.CacheManager getTaskCache() {
      if (taskCache == null) {
         taskCache = new com.zalrelix.cache.CacheManager(new File(getUserHome() + "cache" + File.separator + "tasks"));
      }
      return taskCache;
   }

   /**
    * Writes the data the client keeps of the account in use (its instance store) as the client
    * closes.
    */
   public synchronized void closeDatabase() {
      if (instanceStore != null) {
         instanceStore.save();
      }
   }

   /**
    * Brings the client up to date once the start has finished (Qnext.finalizeStartup hands
    * true, 1, false): the server's events that waited for the client to be ready are handled and,
    * when contacts is true, the contact list and the account panel are drawn again.
    *
    * @param contacts draw the contact list and the account panel again
    * @param passes how many times the waiting server events are handled (more arrive meanwhile)
    * @param zones send the account's shares to the server again
    */
   public void refresh(boolean contacts, int passes, boolean zones) {
      ServerEventHandler handler;
      synchronized (this) {
         handler = serverEventHandler;
      }
      for (int i = 0; handler != null && i < passes; i++) {
         handler.drainEventQueue();
      }
      if (zones && handler != null) {
         handler.updateWebZones(getOwnUid());
      }
      if (contacts && mainWindow != null) {
         Toolbox.invokeLater(new Runnable() {
            public void run() {
               if (mainWindow.getUserTree() != null) {
                  mainWindow.getUserTree().refresh();
               }
               mainWindow.updateStatus();
            }
         });
      }
   }

   /**
    * Brings the zone window up; share is the mode the shares are shown in (the caller then goes to
    * them), false the window as it was.
    */
   public void setLiveMode(boolean share) {
      showExplorer(true);
   }

   private qnext.client.helpdesk.HelpDeskMenu helpDeskMenu = null;

   /** The pop-up of the games to offer a contact (the zone menu of the "Games" services). */
   public qnext.client.izones.ZoneMenu getGameMenu() {
      return getInstanceManager();
   }

   /** The pop-up of the help desk offers to a contact. */
   public synchronized qnext.client.helpdesk.HelpDeskMenu getHelpDeskMenu() {
      if (helpDeskMenu == null) {
         helpDeskMenu = new qnext.client.helpdesk.HelpDeskMenu(this);
      }
      return helpDeskMenu;
   }

}

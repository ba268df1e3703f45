/*
 * Carries the client's calls to the Qnext redirect server. setServer must run first: it turns the
 * server string into serverUrl and builds four RedirectSession connections over pools that share
 * one cookie store and the proxy settings read at that moment. accountLogin then stores the uid,
 * session, private and usid values the server returns. Many later methods copy those fields into a
 * request object together with serverSession and serverUrl, run it on the calling thread and hand
 * back its ServerResponse. submitRequest instead queues a request on a small background pool, and
 * server events fan out to a listener list shared by all instances.
 */
package qnext.client.redirect;

import com.zalrelix.utility.NetworkHosts;

import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import qnext.search.SearchCriteria;
import qnext.client.logging.LogCategory;
import qnext.client.logging.LogFactory;
import qnext.client.internal.AdvertiseCallback;
import qnext.client.internal.ClientEvent;
import qnext.client.internal.ClientEventAvatarChange;
import qnext.client.internal.ClientEventInstantMessage;
import qnext.client.internal.ClientEventStateChange;
import qnext.client.internal.ClientEventZoneChange;
import qnext.client.internal.QnextServerLayer;
import qnext.client.internal.ResourceManager;
import qnext.client.internal.ResourceSearchDescriptor;
import qnext.client.internal.ServerEvent;
import qnext.client.internal.ServerEventListener;
import qnext.client.internal.ServerEventStateChange;
import qnext.client.internal.ServerResponse;
import qnext.client.internal.URLByteListener;
import qnext.client.proxy.ProxySettings;
import qnext.client.redirect.request.AddAccountRequest;
import qnext.client.redirect.request.AddContactRequest;
import qnext.client.redirect.request.AddGroupRequest;
import qnext.client.redirect.request.BlockUserRequest;
import qnext.client.redirect.request.BlockUsersRequest;
import qnext.client.redirect.request.ClearAvatarRequest;
import qnext.client.redirect.request.ConfigurationSyncRequest;
import qnext.client.redirect.request.CreateAccountRequest;
import qnext.client.redirect.request.CrcBlockRequest;
import qnext.client.redirect.request.EditContactRequest;
import qnext.client.redirect.request.Executable;
import qnext.client.redirect.request.FacebookUpgradeRequest;
import qnext.client.redirect.request.FindUserByEmailRequest;
import qnext.client.redirect.request.GetAvatarRequest;
import qnext.client.redirect.request.GetDownloadCodeInfoRequest;
import qnext.client.redirect.request.GetLanguageRequest;
import qnext.client.redirect.request.GetUserNamesRequest;
import qnext.client.redirect.request.DownloadTask;
import qnext.client.redirect.request.LoginRequest;
import qnext.client.redirect.request.LogoutRequest;
import qnext.client.redirect.request.MarkFacebookAccountRequest;
import qnext.client.redirect.request.NudgeRequest;
import qnext.client.redirect.request.ProxiesRequest;
import qnext.client.redirect.request.ProxyTestRequest;
import qnext.client.redirect.request.ReadMessagesRequest;
import qnext.client.redirect.request.RemoveAccountRequest;
import qnext.client.redirect.request.RemoveContactRequest;
import qnext.client.redirect.request.RemoveGroupRequest;
import qnext.client.redirect.request.RenameGroupRequest;
import qnext.client.redirect.request.SearchUsersRequest;
import qnext.client.redirect.request.SendEmailChatRequest;
import qnext.client.redirect.request.SendFeedbackRequest;
import qnext.client.redirect.request.Api2SendMessageRequest;
import qnext.client.redirect.request.SendZoneInviteRequest;
import qnext.client.redirect.request.SetAvatarRequest;
import qnext.client.redirect.request.SetDetailsRequest;
import qnext.client.redirect.request.SetProxyListRequest;
import qnext.client.redirect.request.SetStatusRequest;
import qnext.client.redirect.request.SetUserValuesRequest;
import qnext.client.redirect.request.ShareChangeRequest;
import qnext.client.redirect.request.ShutdownRequest;
import qnext.client.redirect.request.TellFriendRequest;
import qnext.client.redirect.request.TextAdListRequest;
import qnext.client.redirect.request.TranslatedLanguagesRequest;
import qnext.client.redirect.request.TypingRequest;
import qnext.client.redirect.request.UrlListRequest;
import qnext.client.redirect.request.UserRedirectRequest;
import qnext.client.redirect.request.ValidateUserRequest;
import qnext.client.redirect.request.VersionListRequest;
import qnext.client.redirect.request.WebSessionValidateRequest;
import qnext.client.redirect.request.WebmailContactsRequest;
import qnext.client.redirect.connection.ConnectionPoolFactory;
import qnext.client.redirect.connection.CookieStore;
import qnext.client.redirect.connection.DownloadRequest;
import qnext.client.redirect.session.RedirectSession;
import qnext.client.redirect.session.ServerConnection;
import qnext.client.redirect.resource.ResourceProvider;
import qnext.client.server.storage.Configuration;

/**
 * Apart from the listener list, fields are read and written without locking; requests read the
 * stored ids when they are constructed.
 */
public class Redirect implements QnextServerLayer {
    
    protected Logger logger = LogFactory.getLogger(LogCategory.REDIRECT);
    /**
     * How long accountLogout waits on the callback thread's lock after sending the logout request:
     * 12 seconds.
     */
    private static final int LOGOUT_WAIT_MS = 12000;
    /**
     * Connect and read timeouts for the pools built in setServer: the plain 14 s read applies to
     * serverSession, while LONG_READ_TIMEOUT_MS (60 s) applies to longSession, callbackSession and
     * the update download's read.
     */
    private static final int CONNECT_TIMEOUT_MS = 14000;
    private static final int READ_TIMEOUT_MS = 14000;
    private static final int LONG_READ_TIMEOUT_MS = 60000;
    private static final int CALLBACK_WAIT_MS = 30000;
    private static final int LONG_POLL_TIMEOUT_MS = 120000;
    /**
     * Used as both connect and read timeout of the resource pool; unlike the others it is not
     * raised by the qnext.debug property.
     */
    private static final int RESOURCE_TIMEOUT_MS = 120000;
    /**
     * Both timeouts of the DownloadRequest in updateRequest, 120 s, taken from the long-poll
     * value.
     */
    private static final int UPDATE_TIMEOUT_MS = LONG_POLL_TIMEOUT_MS;

    /**
     * Set to 1000 in the constructor and sent with many requests; getOemID unboxes it.
     */
    private Integer oemId;
    private boolean debug;
    private String localHost;
    /**
     * Null until setUid or a successful accountLogin; after a login it holds 0 if the server sent
     * no uid.
     */
    private Integer uid;
    private String token;
    private String server;
    /**
     * These three ids start at 0 and are overwritten by each successful accountLogin.
     */
    private int sessionId;
    private int privateId;
    private int usid;
    
    /**
     * Static, so it counts setServer calls across every Redirect instance; setServer reads it to
     * decide whether the qnext.server property still overrides the given server.
     */
    private static int serverSetCount = 0;

    private URL serverUrl;

    /**
     * Proxy values read from ProxySettings when setServer builds the sessions; they stay null if
     * that never happens or ProxySettings is unavailable, and updateRequest reuses whatever they
     * hold.
     */
    private Proxy proxy = null;
    private PasswordAuthentication proxyAuth = null;
    private String ntlmHost = null;
    private String ntlmDomain = null;

    private ResourceManager resourceManager;
    private CallbackThread callbackThread;
    
    /**
     * Static and public, shared by all instances; the constructor asks it for the local address.
     */
    public static final NetworkHosts networkHosts = new NetworkHosts();
    
    /**
     * Static, so listeners added through one Redirect receive events dispatched by any other;
     * guarded by synchronizing on the list itself.
     */
    private static final ArrayList serverEventListeners = new ArrayList();
    
    private ExecutorService executor = null;
    
    private UsernameCache usernameCache = null;
    
    /**
     * Created together in setServer and null before then; serverSession carries most requests,
     * longSession only retrieveEmailContacts, resourceSession feeds the ResourceProvider, and
     * callbackSession is only handed out through getCallbackSession.
     */
    private RedirectSession serverSession; 
    private RedirectSession longSession;
    private RedirectSession callbackSession;
    private RedirectSession resourceSession;
    /**
     * Built only by a forced, successful accountLogin.
     */
    private ResourceProvider resourceProvider;
    /**
     * The same store is given to all four pool factories, and getCookies returns its contents.
     */
    private final CookieStore cookieStore = new CookieStore();
    
    private Configuration configuration= null;
    /**
     * Passed into LoginRequest and ConfigurationSyncRequest, which receive the same list object.
     */
    private RedirectEimList eimList = new RedirectEimList();
    
    /**
     * accountLogout only sends a logout when a thread has been set here, and clears it again
     * afterwards.
     */
    public void setCallbackThread(CallbackThread thread) {
        this.callbackThread = thread;
    }

    /**
     * Fixes the defaults (oemId 1000, no uid, zero ids), finds the local address and starts the
     * background executor used by submitRequest.
     */
    public Redirect() {
        LogFactory.getLogger(LogCategory.REDIRECT).log(Level.INFO, "redirect layer created");
        oemId = 1000;
        debug = false;
        uid = null;
        sessionId = 0;
        privateId = 0;
        usid = 0;
        try {
            // Any failure of the lookup, even an Error, is printed and replaced by the loopback
            // address, which CreateAccountRequest and UserRedirectRequest then send.
            localHost = networkHosts.localHost().getHostAddress();
        } catch (Throwable e) {
            e.printStackTrace();
            localHost = "127.0.0.1";
        }
        
        // The fair queue of 64 hands tasks out in arrival order. ThreadPoolExecutor runs only the
        // 2 core threads until the queue is full, then grows toward 32; once 32 threads are busy
        // and 64 tasks wait, execute throws RejectedExecutionException under the default policy.
        ArrayBlockingQueue queue = new ArrayBlockingQueue(64, true);
        ExecutorThreadFactory eFactory = new ExecutorThreadFactory("redirect-bg-exec");
        // Threads above the core two end after 4000 ms idle.
        executor = new ThreadPoolExecutor(2, 32, 4000, TimeUnit.MILLISECONDS, queue, eFactory);
        usernameCache = new UsernameCache(this);
    }
    
    public List getCookies() {
        return cookieStore.getCookies();
    }
    
    public UsernameCache getUsernameCache() {
        return usernameCache;
    }
    
    public RedirectEimList getEimList() {
        return eimList;
    }
    
    public RedirectSession getCallbackSession() {
        return callbackSession;
    }    
    
    public int getUsid() {
        return usid;
    }
    
    public URL getServerUrl() {
        return serverUrl;
    }
    
    public void setUsid(int usid) {
        this.usid = usid;
    }
    
    public ResourceProvider getResourceProvider() {
        return resourceProvider;
    }
    
    public RedirectSession getServerSession() {
        return serverSession;
    }
    
    public RedirectSession getResourceSession() {
        return resourceSession;
    }
    
    public void setOemID(int oem) {
        this.oemId = oem;
    }

    public int getOemID() {
        return oemId;
    }

    public void setDebug(boolean b) {
        this.debug = b;
    }

    public void setPrivateId(int pid) {
        this.privateId = pid;
    }

    public void setSessionId(int sid) {
        this.sessionId = sid;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public boolean isDebug() {
        return debug;
    }

    public Integer getUid() {
        return uid;
    }

    public void setUid(Integer uid) {
        this.uid = uid;
    }

    public String getServer() {
        return server;
    }

    public int getPrivateId() {
        return privateId;
    }

    public int getSessionId() {
        return sessionId;
    }

    public boolean isOffline() {
        return false;
    }
    
    public Configuration getConfiguration() {
        return configuration;
    }
    
    public void setConfiguration(Configuration config) {
        this.configuration = config;
    }

    /**
     * Records the server, may swap in the qnext.server property, derives serverUrl and, while no
     * session exists, builds the four sessions.
     */
    public void setServer(String server) {
        this.server = server;

        // The property only counts while serverSession is null: the very first call across all
        // instances (serverSetCount 0) takes the property value, a later call keeps the given
        // server. Example: with the property set, setServer(a) first stores the property; if
        // session creation then failed, setServer(b) stores b.
        String custom = System.getProperty("qnext.server");
        if (custom != null && custom.length() > 0) {
            if (this.serverSession == null) {
                if (serverSetCount >= 1) {
                    this.server = server;
                } else {
                    this.server = custom;
                }
            }
        }
        serverSetCount++;
        
        // Defaults: 14 s connect and read, 60 s for the long and callback reads.
        int readTimeoutMs = READ_TIMEOUT_MS;
        int connectTimeoutMs = CONNECT_TIMEOUT_MS;
        int longReadTimeoutMs = LONG_READ_TIMEOUT_MS;
        int callbackReadTimeoutMs = LONG_READ_TIMEOUT_MS;
        
        final String debug = System.getProperty("qnext.debug");
        // qnext.debug=true, in any case, raises all four to 1000*60*60 = 3,600,000 ms, one hour;
        // the resource pool keeps its own 120 s.
        if (debug != null && debug.equalsIgnoreCase("true")) {
            readTimeoutMs = 1000 * 60 * 60;
            connectTimeoutMs = 1000 * 60 * 60;
            longReadTimeoutMs = 1000 * 60 * 60;
            callbackReadTimeoutMs = 1000 * 60 * 60;
        }
        try {
            // serverUrl is replaced on every call, but sessions are built only when none exist, so
            // later calls keep the first pools and proxy settings while requests go to the new
            // serverUrl.
            this.serverUrl = new URL(this.server);
            if (this.serverSession == null) {
                try {
                    ProxySettings ps = null;
                    // getInstance is tried once inside its own catch so a failure leaves ps null
                    // and the proxy fields untouched; only on success are the four values read.
                    try {
                        ps = ProxySettings.getInstance();
                    } catch (Throwable t) {}
                    if (ps != null) {
                        proxy = ProxySettings.getInstance().getProxy();
                        proxyAuth = ProxySettings.getInstance().getPasswordAuthentication();
                        ntlmHost = ProxySettings.getInstance().getNtlmHost();
                        ntlmDomain = ProxySettings.getInstance().getNtlmDomain();
                    }
                    Object unused1 = null;
                    Object unused2 = null;
                    Object unused3 = null;
                    Object unused4 = null;
                    // The server and long pools differ only in read timeout; the last flag is true
                    // for those two and false for the callback and resource pools.
                    ConnectionPoolFactory serverFactory = new ConnectionPoolFactory("serverConnectionFactory", connectTimeoutMs, readTimeoutMs, proxy, proxyAuth, ntlmHost, ntlmDomain, cookieStore, true);
                    ConnectionPoolFactory longFactory = new ConnectionPoolFactory("serverLongConnectionFactory", connectTimeoutMs, longReadTimeoutMs, proxy, proxyAuth, ntlmHost, ntlmDomain, cookieStore, true);
                    ConnectionPoolFactory callbackFactory = new ConnectionPoolFactory("callbackConnectionFactory", connectTimeoutMs, callbackReadTimeoutMs, proxy, proxyAuth, ntlmHost, ntlmDomain, cookieStore, false);
                    ConnectionPoolFactory resourcePool = new ConnectionPoolFactory("resourceConnectionFactory", RESOURCE_TIMEOUT_MS, RESOURCE_TIMEOUT_MS, proxy, proxyAuth, ntlmHost, ntlmDomain, cookieStore, false);
                    this.serverSession = new ServerConnection(serverFactory);
                    this.longSession = new ServerConnection(longFactory);
                    this.callbackSession = new ServerConnection(callbackFactory);
                    this.resourceSession = new ServerConnection(resourcePool);
                } catch (Throwable t) {
                    // A failure here is only printed; sessions not yet assigned stay null, and a
                    // later call retries only if serverSession itself is still null.
                    t.printStackTrace();
                }
            }
        } catch (Throwable t) {
            // The outer catch turns a failure from the URL constructor into an unchecked exception
            // naming the server string.
            throw new RuntimeException("unable to create redirect server URL : " + this.server);
        }                
    }
    
    public void setResourceManager(ResourceManager manager) {
        this.resourceManager = manager;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    /**
     * Maps a client event's numeric type to one server request, run at once on serverSession with
     * the stored ids; any other type, such as 3 or 5, sends nothing.
     */
    public void postClientEvent(ClientEvent event) {
        switch (event.getType()) {
            case 0: {
                ClientEventStateChange evt = (ClientEventStateChange) event.getData();
                SetStatusRequest request = new SetStatusRequest(this, serverSession, this.serverUrl, oemId, uid, sessionId, privateId, evt.getState(), evt.getMessage());
                request.execute();
                break;
            }

            case 1: {
                ClientEventInstantMessage evt = (ClientEventInstantMessage) event.getData();
                // The target uid goes out as a string; TypingRequest and NudgeRequest take the
                // same 0 in the same place.
                Api2SendMessageRequest request = new Api2SendMessageRequest(this, serverSession, serverUrl, uid, sessionId, privateId, 0, String.valueOf(event.getToUID()), evt.getMsg());
                request.execute();
                break;
            }

            case 2: {
                ClientEventZoneChange evt = (ClientEventZoneChange) event.getData();
                ShareChangeRequest request = new ShareChangeRequest(this, serverSession, serverUrl, oemId, uid, sessionId, privateId, evt.getTargetUid(), evt.getZones());
                request.execute();
                break;
            }

            case 4: {
                ClientEventAvatarChange evt = (ClientEventAvatarChange) event.getData();
                // A null avatar clears the server copy instead of setting one.
                if (evt.getAvatar() != null) {                    
                    SetAvatarRequest request = new SetAvatarRequest(this, serverSession, serverUrl, oemId, uid, sessionId, privateId, evt.getAvatar());
                    request.execute();
                } else {
                    ClearAvatarRequest request = new ClearAvatarRequest(this, serverSession, serverUrl, oemId, uid, sessionId, privateId);
                    request.execute();            
                }
                break;
            }

            case 6: {
                // Types 6 and 7 send the same typing request, with true for type 6 and false for
                // type 7.
                TypingRequest request = new TypingRequest(this, serverSession, serverUrl, uid, sessionId, privateId, 0, String.valueOf(event.getToUID()), true);
                request.execute();
                break;
            }

            case 7: {
                TypingRequest request = new TypingRequest(this, serverSession, serverUrl, uid, sessionId, privateId, 0, String.valueOf(event.getToUID()), false);
                request.execute();
                break;
            }

            case 8: {
                NudgeRequest request = new NudgeRequest(this, serverSession, serverUrl, uid, sessionId, privateId, 0, String.valueOf(event.getToUID()));
                request.execute();
                break;
            }

            default:
                break;
        }
    }

   
    /**
     * Adds a listener unless an equal one is already present; returns false for a duplicate.
     */
    public boolean addServerEventListener(ServerEventListener l) {
        boolean added = false;
        synchronized (serverEventListeners) {
            if (!serverEventListeners.contains(l)) added = serverEventListeners.add(l);
        }
        return added;
    }


    /**
     * Returns false when the listener was not registered.
     */
    public boolean removeServerEventListener(ServerEventListener l) {
        boolean removed = false;
        synchronized (serverEventListeners) {
            if (serverEventListeners.contains(l)) removed = serverEventListeners.remove(l);
        }
        return removed;
    }

    /**
     * Copies the listeners into an array under the lock and calls them after releasing it, so a
     * listener may add or remove listeners during delivery without a
     * ConcurrentModificationException. Calls run on the dispatching thread, and an exception from
     * one listener stops delivery to those after it.
     */
    public void dispatchServerEvent(ServerEvent evt) {
        logger.info("providing server event: " + evt.toString());
        ServerEventListener[] listeners;
        synchronized (serverEventListeners) {
            listeners = new ServerEventListener[serverEventListeners.size()];
            serverEventListeners.toArray(listeners);
        }
        for (int i=0;i<listeners.length;++i) {
            listeners[i].processEvent(evt);
        }
    }

    /**
     * Sends a type 1 server event whose state change carries state 0 and an empty message; the
     * four-argument form passes the caller's state and message instead.
     */
    public void fireStateChange(int accountType, String profileName) {
        ServerEventStateChange e = new ServerEventStateChange(1, 0, "");
        ServerEvent s = new ServerEvent(accountType, profileName, 1, e);
        dispatchServerEvent(s);
    }

    public void fireStateChange(int accountType, String profileName, int state, String message) {
        ServerEventStateChange e = new ServerEventStateChange(1, state, message);
        ServerEvent s = new ServerEvent(accountType, profileName, 1, e);
        dispatchServerEvent(s);
    }
    
    /**
     * Runs a CRC block request for the named class on serverSession; it sends no login ids.
     */
    public ServerResponse getClassCRCBlock(String className, String blocks) {
        CrcBlockRequest request = new CrcBlockRequest(this, serverSession, serverUrl, className, blocks);
        return request.execute();
    }

    /**
     * Error code 1 means success, as elsewhere in this class. Ids the server left out are stored
     * as 0. state is the local peer port the server hands to other peers ("port"); flags is the
     * log-on mode, the connection block bits of LoginRequest.
     */
    public ServerResponse accountLogin(int accountType, String profileName, int state, ArrayList emails, int flags, boolean force) {
        LoginRequest r = new LoginRequest(this, serverSession, serverUrl, oemId, accountType, profileName, state, flags, emails, eimList, force);
        ServerResponse e = r.execute();

        // Only success code 1 replaces the stored ids; on any other code the earlier values stay
        // and no ResourceProvider is built.
        if (e.getErrorCode() == 1) {
            uid = (r.getUid() != null ? r.getUid().intValue() : 0);
            sessionId = (r.getSessionId() != null ? r.getSessionId().intValue() : 0);
            privateId = (r.getPrivateId() != null ? r.getPrivateId().intValue() : 0);
            usid = (r.getUsid() != null ? r.getUsid().intValue() : 0);
            // Only a forced login builds the ResourceProvider, using resourceSession and the
            // session and private ids just stored; if that fails the code becomes -1006, yet the
            // ids stay stored.
            if (force) {
                try {
                    resourceProvider = new ResourceProvider(this, resourceSession, serverUrl, oemId,
                        Integer.valueOf(accountType), Integer.valueOf(getSessionId()), Integer.valueOf(getPrivateId()));
                } catch (Throwable t) {
                    t.printStackTrace();
                    e.setErrorCode(-1006);
                }
            }
        }
        return e;
    }

    /**
     * Uses the ids passed in, not the stored fields. With no callback thread set, or one whose
     * lock is null, nothing is sent and null comes back.
     */
    public ServerResponse accountLogout(int uid, int sessionId, int privateId) {
        ServerResponse response = null;

        if (this.callbackThread != null) {
            Object cLock = callbackThread.getLock();
            if (cLock == null) {
                return response;
            }
            // The logout request is sent first; the wait below then gives the callback thread time
            // to finish.
            LogoutRequest request = new LogoutRequest(this, serverSession, serverUrl, uid, sessionId, privateId);
            response = request.execute();
            // wait for the callback thread to exit
            try {
                synchronized (cLock) {
                    // The check and the wait sit in one synchronized block on the lock, so the
                    // wait lasts until something notifies cLock or 12 s pass; a thread already
                    // closed normally is not waited for, and the reference is cleared either way.
                    final boolean closedNormally = this.callbackThread.isClosedNormally();
                    if (closedNormally == false) {
                        logger.info("waiting for callback to exit");
                        cLock.wait(LOGOUT_WAIT_MS);
                    }
                    this.callbackThread = null;
                    logger.info("finished logout");
                }
            } catch (Throwable t) {
                // If the wait is interrupted, the warning is logged and callbackThread is not
                // cleared, but the logout response is still returned.
                logger.warning(t.getMessage());
            }
        }
        return response;
    }

    /**
     * Sends localHost, the address found in the constructor, with the new account.
     */
    public ServerResponse accountRegister(String username, String password, String email) {
        CreateAccountRequest request = new CreateAccountRequest(this, serverSession, serverUrl, oemId, username, password, localHost, email);
        return request.execute();
    }

    public ServerResponse childAccountRegister(String parentId, String friendlyName, int parentPid, String sessionToken) {
        return null;
    }

    public ServerResponse userValidate(int uid, String username, int accountType) {
        ValidateUserRequest request = new ValidateUserRequest(this, serverSession, serverUrl, uid, accountType, username);
        return request.execute();
    }

    /**
     * Uses the stored login ids and the local address.
     */
    public ServerResponse userRedirect(ArrayList uids) {
        UserRedirectRequest request = new UserRedirectRequest(this, serverSession, serverUrl, oemId, getUid(), getSessionId(), getPrivateId(), localHost, uids);
        return request.execute();
    }

    public ServerResponse proxySet(int accountType, int uid, int sessionId, List proxies) {
        SetProxyListRequest request = new SetProxyListRequest(this, serverSession, serverUrl, oemId, accountType, uid, sessionId, proxies);
        return request.execute();
    }

    /**
     * Two lookups share this name: by usid here, by e-mail address below.
     */
    public ServerResponse userName(int usid) {
        GetUserNamesRequest request = new GetUserNamesRequest(this, serverSession, serverUrl, usid);
        return request.execute();
    }

    public ServerResponse userName(String email) {
        FindUserByEmailRequest request = new FindUserByEmailRequest(this, serverSession, serverUrl, email);
        return request.execute();
    }

    /**
     * When qnext.server.skipupdates parses as true (Boolean.parseBoolean, any case), a local
     * success with an empty list is returned and the server is not asked.
     */
    public ServerResponse versionList() {
        final String noupdates = System.getProperty("qnext.server.skipupdates");
        if (noupdates != null && Boolean.parseBoolean(noupdates) == true) {
            ServerResponse noop = new ServerResponse();
            noop.setErrorCode(1);
            noop.setServerData(new ArrayList());
            return noop;
        }
        VersionListRequest request = new VersionListRequest(this, serverSession, serverUrl, oemId);
        return request.execute();
    }

    /**
     * Uses neither a session nor serverUrl: the download gets the raw server string and the proxy
     * values captured by setServer. The DownloadRequest gets 120 s for both timeouts, the task
     * itself 14 s connect and 60 s read.
     */
    public ServerResponse updateRequest(String clientId, URLByteListener l) {
        DownloadRequest downloadRequest = new DownloadRequest(UPDATE_TIMEOUT_MS, UPDATE_TIMEOUT_MS, proxy, proxyAuth, ntlmHost, ntlmDomain);
        DownloadTask request = new DownloadTask(downloadRequest, getServer(), clientId, l, CONNECT_TIMEOUT_MS, LONG_READ_TIMEOUT_MS, proxy, proxyAuth, ntlmHost, ntlmDomain);
        return request.execute();
    }

    public ServerResponse userSearch(SearchCriteria[] criteria, boolean mode) {
        SearchUsersRequest request = new SearchUsersRequest(this, serverSession, serverUrl, criteria);
        return request.execute();
    }

    /**
     * Passes its four arguments straight through; no stored ids are added.
     */
    public ServerResponse accountUpdate(int protocol, int code, int update, String[] details) {
        SetDetailsRequest request = new SetDetailsRequest(this, serverSession, serverUrl, protocol, code, update, details);
        return request.execute();
    }

    /**
     * Sends the stored uid, session and private ids with the message, email, clientId and code.
     */
    public ServerResponse submitFeedback(int accountType, int providerId, int options, String message, String email, String clientId, int code) {        
        SendFeedbackRequest request = new SendFeedbackRequest(this, serverSession, serverUrl, oemId, uid, sessionId, privateId, message, email, clientId, code);
        return request.execute();
    }

    public ServerResponse webSessionValidate(String token, int accountType, int usid, int accountCode) {
        WebSessionValidateRequest request = new WebSessionValidateRequest(this, serverSession, serverUrl, uid, sessionId, privateId, accountCode);
        return request.execute();
    }
    
    /**
     * Sends only oemId, no login ids.
     */
    public ServerResponse urlList() {
        UrlListRequest request = new UrlListRequest(this, serverSession, serverUrl, oemId);
        return request.execute();
    }

    public ServerResponse textAdList(int version) {
        TextAdListRequest request = new TextAdListRequest(this, serverSession, serverUrl, oemId, version);
        return request.execute();
    }

    /**
     * Sends the account type and profile name without login ids.
     */
    public ServerResponse proxyRequired(int accountType, String profileName) {
        ProxyTestRequest request = new ProxyTestRequest(this, serverSession, serverUrl, accountType, profileName);
        return request.execute();
    }

    /**
     * Uses the ids passed in; values and keys go as two separate lists in that order.
     */
    public ServerResponse setUserValues(int uid, int sessionId, int privateId, ArrayList values, ArrayList keys) {
        SetUserValuesRequest request = new SetUserValuesRequest(this, serverSession, serverUrl, uid, sessionId, privateId, values, keys, null);
        return request.execute();
    }

    /**
     * Sends the configuration together with the shared eimList, the same one LoginRequest
     * receives.
     */
    public ServerResponse setServerStorageData(int targetUid, int usid, int protocol, Configuration storage) {
        ConfigurationSyncRequest request = new ConfigurationSyncRequest(this, serverSession, serverUrl, oemId, targetUid, usid, protocol, storage, eimList);
        return request.execute();
    }
    
    /**
     * The sessionId here is the argument, not the stored field.
     */
    public ServerResponse tellFriend(int targetUid, int usid, int sessionId,
        String fromName, String fromEmail, String toName, String toEmail, String body) {
        TellFriendRequest request = new TellFriendRequest(this, serverSession, serverUrl, oemId, targetUid, usid, sessionId, fromName, fromEmail, toName, toEmail, body);
        return request.execute();
    }

    public ServerResponse sendZoneInvite(int targetUid, int usid, int sessionId,
        String fromName, String fromEmail, String toName, String toEmail, String zoneName, String body) {
        SendZoneInviteRequest request = new SendZoneInviteRequest(this, serverSession, serverUrl, oemId, targetUid, usid, sessionId, fromName, fromEmail, toName, toEmail, zoneName, body);
        return request.execute();
    }

    public ServerResponse sendEmailChat(int uid, int sessionId, int privateId, String name, String email, String message) {
        SendEmailChatRequest request = new SendEmailChatRequest(this, serverSession, serverUrl, oemId, uid, sessionId, privateId, name, email, message);
        return request.execute();
    }

    /**
     * The only request on longSession, whose read timeout is 60 s instead of 14 s; username and
     * password come before emailAccountType in the request's order.
     */
    public ServerResponse retrieveEmailContacts(int uid, int sessionId, int privateId, String emailAccountType, String username, String password) {
        WebmailContactsRequest request = new WebmailContactsRequest(this, longSession, serverUrl, oemId, uid, sessionId, privateId, username, password, emailAccountType);
        return request.execute();
    }

    /**
     * The request takes privateId and accountType first, then the session id and usid.
     */
    public ServerResponse getProxies(int privateId, int originalSessionId, int usid, int accountType) {
        ProxiesRequest request = new ProxiesRequest(this, serverSession, serverUrl, privateId, accountType, originalSessionId, usid);
        return request.execute();
    }

    /**
     * Sends oemId, account type and reason, without login ids.
     */
    public ServerResponse shutdownSelf(int accountType, String reason) {
        ShutdownRequest request = new ShutdownRequest(this, serverSession, serverUrl, oemId, accountType, reason);
        return request.execute();
    }

    /**
     * Hands the stored token to the advertiser; it is null until setToken has run.
     */
    public void setAdvertisementCallback(AdvertiseCallback advertiser) {
        advertiser.setAdvertisment(getToken());
    }

    public ServerResponse registerResource(int uid, int sessionId, int privateId, String resourceType, List resourceNames) {
        return null;
    }

    public ServerResponse locateResource(int uid, int sessionId, int privateId, String keyword, int sid, int resultsPerPage) {
        // not implemented
        return null;
    }

    public ServerResponse unregisterResource(int uid, int sessionId, int privateId, String resType, List resNames) {
        return null;
    }

    public ServerResponse searchResource(int uid, int sessionId, int privateId, String keyword, ResourceSearchDescriptor desc) {
        // not implemented
        return null;
    }

    /**
     * No ids are sent.
     */
    public ServerResponse getTranslatedLanguages() {
        TranslatedLanguagesRequest request = new TranslatedLanguagesRequest(this, serverSession, serverUrl);
        return request.execute();
    }

    /**
     * The request takes code before language, the reverse of this method's parameters.
     */
    public ServerResponse getLangauge(String language, String code) {
        GetLanguageRequest request = new GetLanguageRequest(this, serverSession, serverUrl, code, language);
        return request.execute();
    }

    /**
     * Sends the stored ids and the uid whose avatar is wanted.
     */
    public ServerResponse getAvatar(Integer avatarUid) {
       GetAvatarRequest request = new GetAvatarRequest(this, this.serverSession, this.serverUrl,
            this.uid, this.sessionId, this.privateId, avatarUid);
        return request.execute();
    }

    public ServerResponse addAccount(String accountType, String username, String password, 
        Boolean xmpp, Boolean requireTls, String jidResource, String jidServer,
        Integer privacy, Boolean useHttps, Boolean secure, Boolean useDomain,
        Integer port) {
        // Each setting goes to AddAccountRequest's parameter of its kind; add_account has none for
        // privacy, useHttps or useDomain.
        AddAccountRequest request = new AddAccountRequest(this, this.serverSession, this.serverUrl,
            this.uid, this.sessionId, this.privateId,
            accountType, username, password, null, null, jidServer, jidResource,
            port, secure, requireTls, xmpp, null);
        return request.execute();
    }

    /**
     * Stores an IM account with its settings in AddAccountRequest's order; used for new and
     * changed accounts alike.
     */
    public ServerResponse saveEim(String service, String login, String password, Boolean autoConnect,
        Boolean autoReconnect, String server, String resource, Integer port, Boolean secure,
        Boolean requireSecure, Boolean xmpp, Integer lastState) {
        // Unlike addAccount, autoConnect, autoReconnect and lastState reach the request here
        // instead of null.
        return new AddAccountRequest(this, this.serverSession, this.serverUrl, this.uid, this.sessionId,
            this.privateId, service, login, password, autoConnect, autoReconnect, server, resource,
            port, secure, requireSecure, xmpp, lastState).execute();
    }

    /**
     * usid names the account to remove; the stored ids identify the caller.
     */
    public ServerResponse removeAccount(Integer usid) {
        RemoveAccountRequest request = new RemoveAccountRequest(this, this.serverSession, this.serverUrl,
            this.uid, this.sessionId, this.privateId, usid);
        return request.execute();
    }

    /**
     * Hands the request to the executor and at once returns code 1 with TRUE; that reply only
     * means the task was queued, not that the server accepted it. A full executor makes execute
     * throw RejectedExecutionException out of this method.
     */
    public ServerResponse submitRequest(Executable request) {
        RedirectTask task = new RedirectTask(request);
        executor.execute(task);
        ServerResponse response = new ServerResponse();
        response.setErrorCode(1);
        response.setServerData(Boolean.TRUE);
        return response;
    }

    /**
     * Goes through submitRequest, so the call returns before the server answers.
     */
    public ServerResponse markMessagesAsRead(Integer imid) {
        ReadMessagesRequest request = new ReadMessagesRequest(this, this.serverSession, this.serverUrl,
            this.uid, this.sessionId, this.privateId, imid);
        return submitRequest(request);
    }

    public ServerResponse markFacebookAssociation(int fbId, int uid, int listType) {
         // this.uid is the logged-in user and the bare uid is the parameter.
         MarkFacebookAccountRequest request = new MarkFacebookAccountRequest(this, this.serverSession, this.serverUrl,
            this.uid, uid, listType);
        return request.execute();
    }

    /**
     * The hash goes last, after the list type.
     */
    public ServerResponse upgradeFacebookAccount(int fbId, String hash, int uid, int listType) {
        FacebookUpgradeRequest request = new FacebookUpgradeRequest(this, this.serverSession, this.serverUrl,
            this.uid, uid, listType, hash);
        return request.execute();
    }

    /**
     * No login ids are sent.
     */
    public ServerResponse translateCodeToEmail(String code) {
        GetDownloadCodeInfoRequest request = new GetDownloadCodeInfoRequest(this, this.serverSession, this.serverUrl, code);
        return request.execute();
    }

    /**
     * The uid parameter shadows the field: this.uid with the session ids identifies the caller,
     * the bare uid the contact.
     */
    public ServerResponse addContact(Integer uid, String zone, String name) {
        AddContactRequest request = new AddContactRequest(this, this.serverSession, this.serverUrl,
            this.uid, this.sessionId, this.privateId,
            uid, zone, name);
        return request.execute();        
    }

    /**
     * As in addContact, the bare uid is the contact; name and email follow it.
     */
    public ServerResponse removeContact(Integer uid, String name, String email) {
        RemoveContactRequest request = new RemoveContactRequest(this, this.serverSession, this.serverUrl,
            this.uid, this.sessionId, this.privateId,
            uid, name, email);
        return request.execute();        
    }

    public ServerResponse editContact(Integer uid, String zone, String name) {
        EditContactRequest request = new EditContactRequest(this, this.serverSession, this.serverUrl,
            this.uid, this.sessionId, this.privateId,
            uid, zone, name);
        return request.execute();        
    }

    /**
     * usid and the group name follow the caller's ids.
     */
    public ServerResponse addGroup(Integer usid, String group) {
        AddGroupRequest request = new AddGroupRequest(this, this.serverSession, this.serverUrl,
            this.uid, this.sessionId, this.privateId,
            usid, group);
        return request.execute();
    }

    public ServerResponse removeGroup(Integer usid, String group) {
        RemoveGroupRequest request = new RemoveGroupRequest(this, this.serverSession, this.serverUrl,
            this.uid, this.sessionId, this.privateId,
            usid, group);
        return request.execute();
    }

    /**
     * Old and new names go in that order after usid.
     */
    public ServerResponse renameGroup(Integer usid, String oldName, String newName) {
        RenameGroupRequest rr = new RenameGroupRequest(this, this.serverSession,this.serverUrl,
            this.uid, this.sessionId, this.privateId,
            usid, oldName, newName);
        return rr.execute();
    }

    /**
     * Same request as unblockUser, with true to block; unblockUser sends false.
     */
    public ServerResponse blockUser(Integer usid, String username) {
        BlockUserRequest br = new BlockUserRequest(this, this.serverSession, this.serverUrl,
            this.uid, this.sessionId, this.privateId,
            usid, username, true);
        return br.execute();
    }
    
    public ServerResponse unblockUser(Integer usid, String username) {
        BlockUserRequest br = new BlockUserRequest(this, this.serverSession, this.serverUrl,
            this.uid, this.sessionId, this.privateId,
            usid, username, false);
        return br.execute();
    }

    /**
     * Sends only usid after the caller's ids, no user name.
     */
    public ServerResponse blockUsers(Integer usid) {
        BlockUsersRequest br = new BlockUsersRequest(this, this.serverSession,this.serverUrl,
            this.uid, this.sessionId, this.privateId,
            usid);
        return br.execute();
    }
}

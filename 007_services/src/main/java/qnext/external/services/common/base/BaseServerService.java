/*
 * Supplies the shared server-side behaviour of a service, reading names, icons, identifications
 * and versions from the ConstantsProvider returned by getConstant. The identification and version
 * getters log any failure and return null. initializeService loads the default client
 * configuration into an XmlDocumentPeer and creates the ClientManager. threadAdded, threadRemoved
 * and parseData then use that manager to create, drop and feed the per-peer clients. GET and POST
 * requests go to a lazily created HttpServer, available only at support level 1, and stamp the
 * time that isIdle compares against a fifteen-minute timeout. Values on this side are read-only,
 * so the value setters throw.
 */
package qnext.external.services.common.base;

import com.zalrelix.service.resource.IService;

import java.net.Socket;
import java.util.Date;

import javax.swing.Icon;

import qnext.client.http.HTTPConnect;
import qnext.external.services.common.AppConfig;
import qnext.external.services.common.BusyIndicator;
import qnext.external.services.common.ConstantsProvider;
import qnext.external.services.common.xml.ConfigParams;
import qnext.external.services.common.xml.PeerBinding;
import qnext.external.services.common.xml.PeerProperties;
import qnext.external.services.common.xml.XmlDocumentPeer;
import qnext.external.services.common.http.DateUtil;
import qnext.external.services.common.http.HttpServer;
import qnext.external.services.common.http.RequestUtil;
import qnext.external.services.common.monitor.service.ServiceMonitor;
import qnext.external.services.develop.debug.DebugLog;
import qnext.external.services.develop.debug.DebugLog.LogLevel;
import qnext.services.DefaultServer;
import qnext.services.api.BroadcastNode;
import qnext.services.api.ServiceAPI;

/**
 * Base class for server services.
 */
public abstract class BaseServerService extends DefaultServer implements ServiceFactory, ServiceOwner, PeerProperties 
{
	/**
	 * Compile-time false, so unusedHook prints nothing.
	 */
	protected static final boolean debugFlag = false;
	
    /** Manages the clients of this service. */
    protected ClientManager clientManager = null;
    /**
     * ConfigPeer that stores data related to default client configuration.
     */
    protected PeerBinding clientConfig;
    /**
     * Object responsible for processing HTTP requests; created on first use.
     */
    private HttpServer httpServer;
    /**
     * The time when the last GET/POST request came to this instance.
     */
    private long lastRequestTime = 0;
    /**
     * The idle time after which this instance is deemed unused.
     */
    private static final long IDLE_TIMEOUT_MS = 15 * 60 * 1000;

    // -------------------------------------------------------------------------
    public String getIdentification() 
    {
    	String id = null;
    	try {
    		id = getConstant().getServerIdentification();
    	} catch (Throwable t) {
            DebugLog.log(t, LogLevel.ERROR);
        }
        return id;
    }

    public String getVersion() 
    {
    	String version = null;
    	try {
    		version = getConstant().getServerVersion();
    	} catch (Throwable t) {
            DebugLog.log(t, LogLevel.ERROR);
        }
        return version;
    }

    // -------------------------------------------------------------------------
    /**
     * Creates instance of ConfigPeer for storing client configuration
     * parameters.
     * @return success of operation.
     */
    private boolean initClientConfig() 
    {
    	// The client configuration counts as usable only if loading yields a non-null service
    	// value; any throwable leaves clientConfig null and the result false.
    	boolean success = true;
    	
        try {
            // Built in the same way as BaseConfigService.createConfigStore, with this object as
            // PeerProperties and the subclass's client and server parameters.
            clientConfig = new XmlDocumentPeer(this, this.getClientServerConfigParams(), getServerConfigParams());
            clientConfig.load();
            success = (null != clientConfig.getServiceValue());
        } catch (Throwable t) {
            DebugLog.log(t, LogLevel.ERROR);
            success = false;
            clientConfig = null;
        }
        
        return success;
    }

    // -------------------------------------------------------------------------
    public String getClientIdentification()
    {
    	String cid = null;
    	try {
    		cid = getConstant().getClientIdentification();
    	} catch (Throwable t) {
            DebugLog.log(t, LogLevel.ERROR);
        }
        return cid;
    }

    public String getClientVersion() 
    {
    	String cv = null;
    	try {
    		cv = getConstant().getClientVersion();
    	} catch (Throwable t) {
            DebugLog.log(t, LogLevel.ERROR);
        }
        return cv;
    }

    public String getConfigurationIdentification() 
    {
    	String cid = null;
    	try {
    		cid = getConstant().getConfigIdentification();
    	} catch (Throwable t) {
            DebugLog.log(t, LogLevel.ERROR);
        }
        return cid;
    }

    public String getConfigurationVersion() {
    	String cv = null;
    	try {
    		cv = getConstant().getConfigVersion();
    	} catch (Throwable t) {
            DebugLog.log(t, LogLevel.ERROR);
        }
        return cv;
    }

    // -------------------------------------------------------------------------
    public final Icon getConfigurationIcon() 
    {
         return getIconOfType(1);
    }

    // -------------------------------------------------------------------------
    public final Icon getWizardIcon() 
    {
        return getIconOfType(2);
    }

    // -------------------------------------------------------------------------
    public final Icon getContactIcon() 
    {
        return getIconOfType(3);
    }

    // -------------------------------------------------------------------------
    private final Icon getIconOfType(final int type) 
    {
        // Every icon getter looks up its icon with this object's runtime class and a type number:
        // 1, 2 or 3.
        return getConstant().getIconOf(this.getClass(), type);
    }

    // -------------------------------------------------------------------------
    // IService implementation ------------------------------------------------------------
    @Override
    public boolean initializeService(final String path, final String skin) 
    {
       // Client configuration and the client manager are set up only when the base initialization
       // succeeds.
       boolean result = super.initializeService(path, skin);
        if (true == result) 
        {
            result = initClientConfig();
            // The manager is created even when initClientConfig fails, so threadAdded and
            // parseData still find it; that failure is reported only through the returned false.
            this.clientManager = new ClientManager(this.api, this);
        }

        // Monitor registration needs both a successful setup and AppConfig.monitoringEnabled; a
        // missing monitor instance is skipped.
        if (true == result && AppConfig.monitoringEnabled) {
            ServiceMonitor serviceMonitor = ServiceMonitor.getInstance();
            if (null != serviceMonitor) {
                serviceMonitor.register(this);
            }
        }
        return result;
    }

    // -------------------------------------------------------------------------
    @Override
    public void closeService() 
    {
        try {
            // super.closeService runs first; if it throws, the exception is logged, and
            // unregistering and the HttpServer reset are skipped.
            super.closeService();
            if (AppConfig.monitoringEnabled) {
                ServiceMonitor serviceMonitor = ServiceMonitor.getInstance();
                if (null != serviceMonitor) {
                    serviceMonitor.unregister(this);
                }
            }
            // With the reference dropped, a later getHttpServer builds a new server.
            httpServer = null;
        } catch (Exception e) {
            DebugLog.log(e, LogLevel.ERROR);
        }
    }

    // -------------------------------------------------------------------------
    public boolean parseData(final BroadcastNode node, final Object data) 
    {
        try {
        	// The result code of parseClientData is ignored and exceptions are logged, so this
        	// method returns true in every case.
        	clientManager.parseClientData(node, data);
        } catch (Exception e) {
            DebugLog.log(e, LogLevel.ERROR);
        }
        return true;
    }

    // --------------------------------------------------------------------------
    /*
     * @see qnext.services.DefaultServer#threadAdded(qnext.services.api.BroadcastNode,
     *      int)
     */
    @Override
    public void threadAdded(final BroadcastNode node, final int userid) 
    {
        // Each start here is matched by a stop in threadRemoved under the same shouldTrackRequests
        // test.
        if (true == this.shouldTrackRequests()) {
            BusyIndicator.start();
        }
        try {
        	// fill the client structures for this user
            super.threadAdded(node, userid);
            
            // no waiting on the server's own node
            boolean waitUntilNewNodeIsDone;
            // The server's own node never waits; other nodes wait only when the constants'
            // shouldNotifyClient says so.
            if (true == isServerThread(node))
            {
            	waitUntilNewNodeIsDone = false;
            }
            else
            {
            	waitUntilNewNodeIsDone = getConstant().shouldNotifyClient();
            }
            // Clients are keyed by peer id, so a second node of the same peer reuses its client
            // and only gains a handler; this service is passed as the client data that
            // newClientObject receives.
            clientManager.getOrCreateClient(waitUntilNewNodeIsDone, node, this);
        } catch (Exception e) {
            DebugLog.log(e, LogLevel.ERROR);
        }
    }

    // -------------------------------------------------------------------------
    @Override
    public void threadRemoved(final BroadcastNode node, final int userid) 
    {
        try {
        	// The node leaves the client manager before the base class clears its own structures;
        	// the client is destroyed once this was its last node.
        	this.clientManager.removeClientNode(node);
            // clean up the client structures
            super.threadRemoved(node, userid);
        } catch (Exception e) {
            DebugLog.log(e, LogLevel.ERROR);
        }

        // Runs even if the removal above failed, which keeps busy-indicator starts and stops
        // balanced.
        if (true == this.shouldTrackRequests()) {
            BusyIndicator.stop();
        }
    }

    // --------------------------------------------------------------------------
    public boolean isServerThread(final BroadcastNode node) 
    {
        // A node belongs to the server itself when its active thread id equals the server thread
        // id.
        final int serverThreadId = this.api.getServerThreadID();
        final int peerId = this.api.getActiveThreadID(node);
        
        return (peerId == serverThreadId);
    }
    
    // -------------------------------------------------------------------------
    /**
     * Get search data to allow the search functionality fetch related
     * information for the instance.
     * 
     * @return combined string with search data.
     */
    @Override
    public String getContentSearchData() 
    {
        return super.getContentSearchData();
    }

    // -------------------------------------------------------------------------
    protected static final void unusedHook(final String hook) 
    {
        if (debugFlag) {
            System.out.println("Unused function: " + hook + " is called.");
        }
    }


    // -------------------------------------------------------------------------
    public String getName() 
    {
        return getConstant().getNameOf(3);
    }

    // -------------------------------------------------------------------------
    /**
     * Get configuration peer handling configuration
     */
    public PeerBinding getClientConfig() {
        return clientConfig;
    }

    // -------------------------------------------------------------------------
    // Abstract methods ----------------------------------------------------------------
    /**
     * Returns the constants describing this service.
     * 
     * @return service constants
     */
    public abstract ConstantsProvider getConstant();

    /**
     * Returns ConfigParams that describes how to access configuration data when
     * service runs as client.
     * 
     * @return ConfigParams describes client-side data accessing parameters
     */
    protected abstract ConfigParams getClientServerConfigParams();

    /**
     * Returns ConfigParams that describes how to access configuration data when
     * service runs as server.
     * 
     * @return ConfigParams describes server-side data accessing parameters
     */
    protected abstract ConfigParams getServerConfigParams();

    // -------------------------------------------------------------------------
    // On server side the values are read only
    public void setValue(final String value) {
        // The server side is read-only: both value setters throw IllegalStateException, while
        // getValue returns the inherited configurationData.
        throw new IllegalStateException();
    }

    public String getValue() {
        return this.configurationData;
    }

    public void setServerData(final String value) {
        throw new IllegalStateException();
    }

    public String getServerData() {
        return this.serverData;
    }
    
    // -------------------------------------------------------------------------
    public void rejectSet(String value)
    {
    	throw new IllegalStateException();
    }
    
    public String rejectGet()
    {
    	throw new IllegalStateException();
    }
    
    // -------------------------------------------------------------------------
    public ServiceAPI getServiceApi() 
    {
        return this.api;
    }

    // -------------------------------------------------------------------------
    public void setInstanceData(final String instanceId, final Object value, final boolean isVisible) 
    {
        // Delegates to the service API with the visibility flag passed through unchanged.
        this.api.setInstanceData(instanceId, value, isVisible);
    }

    public Object getInstanceData(final String instanceId) {
        return this.api.getInstanceData(instanceId);
    }

    /**
     * Gets the name of the zone to which the service is bound.
     * 
     * @return zone name
     */
    public String getZoneName() {
        return this.api.getZoneName();
    }

    // -------------------------------------------------------------------------
    /**
     * Create and initialize or retreive and re-use an instance of the
     * HttpServer to process GET and POST requests.
     * 
     * @return the instance
     */
    protected HttpServer getHttpServer() 
    {
        // HTTP handling exists only at support level 1, the default from doGetSupportLevel; at any
        // other level, every process method returns false.
        if (1 != getSupportLevel()) {
            return null;
        }
        if (httpServer == null) {
            // The server is built once and cached; if creation throws or returns null, the field
            // stays null and the next call tries again.
            try {
                httpServer = createHTTPServer();
            } catch (Throwable t) {
                DebugLog.log(t, LogLevel.ERROR);
            }
        }
        return httpServer;
    }

    // -------------------------------------------------------------------------
    /**
     * Attempt to create an HTTP processing mechanism for this service.
     * 
     * @return the new HTTP Server instance to be used by this class.
     */
    protected HttpServer createHTTPServer() {
        // This default provides no server, so unless a subclass overrides it, every request
        // handler returns false.
        return null;
    }

    // -------------------------------------------------------------------------
    public boolean processPost(final HTTPConnect connect) 
    {
        boolean result = false;
        final HttpServer httpServer = this.getHttpServer();
        if (null != httpServer) {
            // Only GET and POST update the idle timestamp; resource requests do not.
            this.lastRequestTime = System.currentTimeMillis();
            // POST is handed over with code 2, while processGet passes 1 and
            // processResourceRequest passes 3.
            result = httpServer.handle(connect, 2);
        }
        return result;
    }

    // -------------------------------------------------------------------------
    public boolean processGet(final HTTPConnect connect) 
    {
        boolean result = false;
        final HttpServer httpServer = this.getHttpServer();
        if (null != httpServer) {
            this.lastRequestTime = System.currentTimeMillis();
            result = httpServer.handle(connect, 1);
        }
        return result;
    }

    // -------------------------------------------------------------------------
    public boolean processResourceRequest(final HTTPConnect connect) 
    {
        boolean result = false;
        final HttpServer httpServer = this.getHttpServer();
        if (null != httpServer) {
            result = httpServer.handle(connect, 3);
        }
        return result;
    }

    // -------------------------------------------------------------------------
    /**
     * Get current idle time for this instance.
     * 
     * @return the idle time in milliseconds
     */
    public long getIdleTime() {
        // lastRequestTime starts at 0, so before the first GET or POST this equals the whole
        // current epoch time and isIdle is true.
        return (System.currentTimeMillis() - this.lastRequestTime);
    }

    // -------------------------------------------------------------------------
    public boolean isIdle() {
        // IDLE_TIMEOUT_MS is 15 * 60 * 1000 = 900000 ms; exactly 900000 ms since the last request
        // still counts as not idle.
        return (IDLE_TIMEOUT_MS < this.getIdleTime());
    }
    
    // -------------------------------------------------------------------------
    /**
     * Respond to a resource being sent to a client.
     * @param connect props and content for out-going file.
     * @param localName of the resource
     * @return always true
     */
    public boolean sendingResource(final HTTPConnect connect, final String localName) 
    {
        // A name that starts with an underscore and ends in .js, such as _main.js, is sent with
        // Content-Encoding gzip.
        if (localName.startsWith("_") && localName.endsWith(".js")) {
            connect.response.addHeader("Content-Encoding", "gzip");
        }
        if (RequestUtil.isCacheable(connect)) {
            final String strToLower = localName.toLowerCase();
            // Only the ending of the lowercased name is tested, so PHOTO.JPG matches as well.
            if (strToLower.endsWith("gif") || strToLower.endsWith("jpg") || strToLower.endsWith("png") || strToLower.endsWith("bmp")) {
                // post-check is 3600 seconds, one hour, and pre-check is 43200 seconds, twelve
                // hours.
                connect.response.addHeader("Cache-control", "post-check=" + (60 * 60) + ",pre-check=" + (60 * 60 * 12));
                final Date d = new Date();
                // 60L keeps the product in long: 30 days is 2592000000 ms, above the int maximum
                // of 2147483647, so an int product would overflow.
                d.setTime(d.getTime() + (60L * 60 * 24 * 30 * 1000));
                final String dateStr = DateUtil.format(d);
                connect.response.addHeader("Expires", dateStr);
            }
        }

        // The added headers are the only effect; the result is the same either way.
        return true;
    }
       
    // -------------------------------------------------------------------------
    /*
     * (non-Javadoc)
     * @see qnext.services.DefaultServer#processChildConnection(qnext.client.http.HTTPConnect,
     *      int, java.net.Socket)
     */
    @Override
    public void processChildConnection(final HTTPConnect connect, final int child, final Socket socket) 
    {
        super.processChildConnection(connect, child, socket);
    }

    // -------------------------------------------------------------------------
    /*
     * (non-Javadoc)
     * @see qnext.services.DefaultServer#getResourceSession()
     */
    @Override
    public IService getResourceSession() {
        return super.getResourceSession();
    }

    // -------------------------------------------------------------------------
    public int getSupportLevel() {
        // Goes through doGetSupportLevel so subclasses change the level by overriding that method;
        // getHttpServer checks it on every call.
        return this.doGetSupportLevel();
    }

    // -------------------------------------------------------------------------
    public int doGetSupportLevel() 
    {
        return 1;
    }

    // -------------------------------------------------------------------------
    /**
     * Procedure to check if requests should be tracked in order to show busy
     * indicator.
     * 
     * @return true if we need to show the icon.
     */
    protected boolean shouldTrackRequests() {
        // Defaults to true, which enables busy-indicator tracking in threadAdded and
        // threadRemoved.
        return true;
    }

}

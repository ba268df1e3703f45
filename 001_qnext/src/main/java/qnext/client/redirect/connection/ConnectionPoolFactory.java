package qnext.client.redirect.connection;

import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.util.logging.Logger;

import qnext.client.logging.LogCategory;
import qnext.client.logging.LogFactory;
import qnext.client.redirect.pool.PoolFactory;

/**
 * pool factory for creating server connections.
 */
public class ConnectionPoolFactory extends PoolFactory
{
  protected Logger log = LogFactory.getLogger(LogCategory.REDIRECT);
  
	/** maxConnections */
	private static final int MAX_CONNECTIONS = 16;
	
	/** timeout in ms */
	private int connectTimeout;
    
    /** read timeout in MS */
    private int readTimeout;
    
    /** credentials */
    private PasswordAuthentication credentials;
	
    /** proxy */
    private Proxy proxy;
    
    /** proxy credentials */
    private String proxyUser;
    
    /** proxy password */
    private String proxyPassword;
    
    /** optional cookie store for client */
    private CookieStore cookieStore;
    
    /** name of factory */
    private String name;
    
    /** connections established by this pool */
    private int connectionCount = 0;
    
    /** close connection after each call */
    private boolean closeAfter = false;

	/**
	 * connection factory for creating connections as needed.
	 */
	public ConnectionPoolFactory( String name, 
        int connectTimeout, int readTimeout, 
        Proxy proxy, 
        PasswordAuthentication credentials, 
        String proxyUser, String proxyPassword,
        CookieStore cookieStore,
        boolean closeAfter )
	{
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
		this.proxy = proxy;
		this.credentials = credentials;
		this.proxyUser = proxyUser;
		this.proxyPassword = proxyPassword;
		this.cookieStore = cookieStore; // can be null
		this.name = name;
		this.closeAfter = closeAfter;
	}
	
	// create externally
	@Override
	public Object createObject() throws Exception
	{
		// Caps live senders at 16; destroyObject lowers the count, so only destroyed senders free
		// a slot, not released ones.
		if (connectionCount >= MAX_CONNECTIONS) {
		    
		    throw new Exception("too many server connections - not creating another: " + connectionCount );
		}
		
		// increment created connections
		connectionCount++;
		
		// The number logged is the count after incrementing, starting at 1.
		log.info ( name + " is creating connection #" + connectionCount );
		
		HttpSender sender = null;
		
		// get a client
		RequestExecutor requestor = null;        
		// Every sender shares this factory's cookie store and its lock, so all connections send
		// the same session cookies.
		requestor = new RequestExecutor( connectTimeout,  readTimeout, proxy, credentials, proxyUser, proxyPassword, cookieStore, 
		    closeAfter, name );
		
		return requestor;
	}

	// release externally
	@Override
	public void releaseObject( Object o ) throws Exception
	{
	    // Release keeps the sender alive and only casts it; an object that is not an HttpSender
	    // throws ClassCastException.
	    HttpSender sender = (HttpSender) o;
	}
	
	// custom logging of destruction
	@Override
	public void destroyObject( Object o ) throws Exception {
	    
        // decrement remaining connections.
        log.info ( name + " is destroying connection #" + connectionCount );
        // The number logged above is the count before this decrement.
        connectionCount--;
	    
	    // perform destruction
	    super.destroyObject(o);
	}
	
}

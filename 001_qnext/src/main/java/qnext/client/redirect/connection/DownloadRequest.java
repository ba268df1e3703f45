package qnext.client.redirect.connection;

import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.comm.PropertiesConnectionSecure;
import com.zalrelix.comm.ProxyEx;
import com.zalrelix.comm.http.FactoryHttp;
import com.zalrelix.comm.http.IHttpClient;
import com.zalrelix.comm.http.IHttpRequestClient;
import com.zalrelix.comm.http.IHttpResponseClient;

import java.io.IOException;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.util.logging.Level;

import qnext.client.internal.URLByteListener;
import qnext.client.logging.LogCategory;
import qnext.client.logging.LogFactory;

/**
 * special one-off class used ONLY for file download over HTTP/HTTPS.
 */
public class DownloadRequest implements DownloadListener {
	
	/**
	 * Any protocol starting with "https" is HTTPS; all others are HTTP.
	 */
	public enum Scheme { HTTP, HTTPS };
	
	/** timeout in ms */
	protected int connectTimeout;
    
    /** read timeout in MS */
    protected int readTimeout;
    
    /** credentials */
    protected PasswordAuthentication credentials;
	
    /** proxy */
    protected Proxy proxy;
    
    /** proxy credentials */
    protected String proxyUser;
    
    /** proxy password */
    protected String proxyPassword;
    
    /** internal client */
    protected IHttpClient httpClient = null;
    
    /** listener attached by downloader */
    protected URLByteListener listener = null;
    
    /** attached response */
    protected IHttpResponseClient response = null;
    
    /** download failure */
    Throwable failure = null;
    
    /** scheme, host and port the internal client was created for */
    private String clientTarget = null;
    
	/**
     * constructor
     * 
     * @param connectTimeout
     * @param readTimeout
     * @param proxy
     * @param credentials
     * @param proxyUser
     * @param proxyPassword
     */
	public DownloadRequest( int connectTimeout, int readTimeout, Proxy proxy, PasswordAuthentication credentials, 
			String proxyUser, String proxyPassword ) 
	{
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
		this.proxy = proxy;
        this.credentials = credentials;
		this.proxyPassword = proxyPassword;
		this.proxyUser = proxyUser;
	}
	
	   
    /** log call */
    private void log( Level level, String msg ) {
      LogFactory.getLogger(LogCategory.REDIRECT).log( level, msg );
    }
    	

    /**
     * parse scheme
     * @param url
     * @return
     */
    private Scheme schemeOf( URL url ) {
        return ( url.getProtocol().toLowerCase().startsWith("https") ) ?
        	Scheme.HTTPS :
        	Scheme.HTTP;  
    }
	
	/**
     * execute the specified request
     * 
     * @param URL
     * @return
	 * @throws IOException 
     */
	public IHttpResponseClient  download( URL url, URLByteListener listener ) throws IOException
	{
		// Local result; the field of the same name is filled by responseReceived while execute
		// runs.
		IHttpResponseClient response = null;
		
		// get URL/defaults
		String baseurl = url.getHost();
		// getPort is -1 when the URL has no explicit port; the switch below then uses 80 or 443.
		int port = url.getPort();
		String path = url.getPath();

		// attach listener
		this.listener = listener;
		this.response = null;
		this.failure = null;
		
		try    
		{
			log( Level.FINE, "performing GET/download request to URL " + url );

			// get the scheme
            Scheme scheme = schemeOf ( url );
            
            // create underlying connection for client to user
            IPropertiesConnection connection = null;
            
            // create proxy
            ProxyEx proxyEx = ProxyEx.createFromJavaProxy (proxy, credentials, proxyUser, proxyPassword );
            
            switch ( scheme )
            {
            	// HTTP mode?
            	case HTTP:
            		if (port < 1)
            			port = 80;
            		
            		connection = new PropertiesConnection( baseurl, port, connectTimeout, proxyEx );
            	break;
            	
            	
            	// HTTPS mode?
            	case HTTPS:
            		if (port < 1)
            			port = 443;
            		
            		connection = new PropertiesConnectionSecure( baseurl, port, connectTimeout, proxyEx, "TLS" );
            	break;
            }

            // connect
            synchronized ( this )
            {
            	// The connection built above is used when the client is first created or the scheme,
            	// host or port changes; later downloads to the same target reuse the client.
            	String target = scheme + "://" + baseurl + ":" + port;
            	if ( httpClient == null || !target.equals( clientTarget ) ) {
            	  
            	  	// create new client
            	  	log( Level.FINE, "creating new connector instance to " + url );
                
            	  	// create new client
            		httpClient = FactoryHttp.createClient( connection );
            		clientTarget = target;
            	}
            	
            	else	{
            	  log( Level.FINE, "found existing connector to " + url );
            	}

            	// connected
            	if ( httpClient.isConnected() )
            	{
            	  log( Level.FINE, "re-using existing connection to " + url );
            	}
          
            	// establish connection
            	else
            	{
            	  log( Level.FINE, "establishing new connection to " + url );
            	}
            }
            
            // get request
			IHttpRequestClient request = 
				FactoryHttp.createRequest( "GET", url );

			// set the read timeout
			request.setTimeOut( readTimeout );
			// The request runs only when a listener is given; without one, nothing is sent and the
			// response below is null.
			request.addHeader("Connection", "keep-alive");

			// attach observer
			if ( listener != null )
			{
				// bind to content so output stream gets this observer information	
				ResponseBodyReceiver inStream = new ResponseBodyReceiver( this );

				// bind received content
				request.setContentIn( inStream );

				// execute request; the response arrives through responseReceived
				httpClient.execute ( request, inStream );
			}

			
			// errors?
			if (failure != null) {
			  
			  // failure is set through onError while execute runs and is rethrown here, then
			  // wrapped as an IOException below.
			  log(Level.WARNING, "download exception: " + failure.getMessage() );
			  throw failure;
			}
			
			// response delivered to the receiver
			response = this.response;
			
			// successful completion?
			if ( response != null && response.getStatusCode() == 200 )          
			{
				// success
			  log( Level.FINE, "successfully completed request" );
			}

			// error completion
			else if ( response != null )
			{
			  log( Level.WARNING, 
	                "error=" + response.getStatusCode() + " communicating with server: " + response.toString() );
	              
				log( Level.WARNING, "error=" + 
					response.getStatusCode() + " communicating with server: " + 
				    response.getStatusMessage() );
			}
			
			// null response
			else {
	              
			  // Returned as null to the caller, not thrown.
			  log( Level.WARNING, "null response communicating with server" );
			}
		}
		
		catch (Throwable exception)
		{
            // some other issues
          log( Level.WARNING, 
              "exception " + exception.getMessage() + " communicating with server " + url );

			// throw wrapped exception
			Exception throwEx = new IOException();
			// Any Throwable, including the rethrown failure, reaches the caller as an IOException
			// with the original as its cause.
			throwEx.initCause( exception );

			throw (IOException) throwEx;
		}
		
		finally
		{
			// clear listener
			this.listener = null;
		}
		
		return response;
	}

	/**
	 * Forwards body bytes to the current download's listener; once download clears it, incoming
	 * bytes only log a warning.
	 */
	@Override
	public synchronized void bytesIn( byte[] bytes, int len) {
		
		if (null != listener)
			listener.bytesIn(bytes, len);
		else	
			log( Level.WARNING, "No listener content will not be handled" );
		
	}
	
	@Override
    public synchronized void responseReceived(IHttpResponseClient response)
    {
        // Kept for download to read after execute returns.
        this.response = response;
        
    }
	
	@Override
	public void onError(Throwable error) {
	  
	  // Recorded for download to rethrow once execute returns.
	  this.failure = error;
	}
}

package qnext.client.redirect.connection;

import com.zalrelix.comm.IListenerTransfer;
import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.comm.PropertiesConnectionSecure;
import com.zalrelix.comm.ProxyEx;
import com.zalrelix.comm.http.Cookie;
import com.zalrelix.comm.http.FactoryHttp;
import com.zalrelix.comm.http.IHttpClient;
import com.zalrelix.comm.http.IHttpRequestClient;
import com.zalrelix.comm.http.IHttpResponseClient;
import com.zalrelix.comm.http.IHttpResponseListener;
import com.zalrelix.comm.http.content.HttpContentOutSimple;

import java.io.IOException;
import java.io.InputStream;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import qnext.client.logging.LogCategory;
import qnext.client.logging.LogFactory;

/**
 * wraps up HTTP Client functionality so it better suits external parties such
 * as request and client code.
 *
 */
public class RequestExecutor implements HttpSender 
{
  /**
   * POST gets a Content-Type from BodyType; GET carries no body.
   */
  public enum HttpMethod 
  {
    GET, POST;

    /**
     * Returns a fresh array, so callers cannot change the shared values.
     */
    public static HttpMethod[] getValuesCopy() {
      return HttpMethod.values().clone();
    }
  }

  public enum UrlScheme 
  {
    HTTP, HTTPS;

    /**
     * Returns a fresh array, so callers cannot change the shared values.
     */
    public static UrlScheme[] getValuesCopy() {
      return UrlScheme.values().clone();
    }
  }

  /** timeout in ms */
  protected int timeout;
  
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

  /** optional cookie store */
  protected CookieStore cookieStore = null;

  /** internal client */
  protected IHttpClient httpClient = null;

  /** close conn after each call ? */
  protected boolean closeAfter = false;
  
  /** name */
  protected String logName = null;
  
  /** tracks connections established by this factory */
  protected int connectionCount = 0;

  /** scheme, host and port the current client was created for */
  private String clientTarget = null;

  /**
   * constructor
   * 
   * @param timeout
   * @param readTimeout
   * @param proxy
   * @param credentials
   * @param proxyUser
   * @param proxyPassword
   * @param store
   * @param closeAfter
   * @param logName
   */
  public RequestExecutor( int timeout, int readTimeout, Proxy proxy,
      PasswordAuthentication credentials, String proxyUser, String proxyPassword, CookieStore store,
      boolean closeAfter, String logName ) {

    this.timeout = timeout;
    this.readTimeout = readTimeout;
    this.proxy = proxy;
    this.credentials = credentials;
    this.proxyPassword = proxyPassword;
    this.proxyUser = proxyUser;
    this.cookieStore = store;
    this.closeAfter = closeAfter;
    this.logName = logName;
  }

  /** log call */
  private void log( Level level, String msg ) {
    LogFactory.getLogger(LogCategory.REDIRECT).log( level, msg );
  }

  /**
   * parse scheme
   * 
   * @param url
   * @return
   */
  private UrlScheme schemeOf( URL url ) {
    // Any protocol starting with "https" maps to HTTPS; every other protocol is treated as HTTP.
    return (url.getProtocol().toLowerCase().startsWith( "https" )) ? UrlScheme.HTTPS
        : UrlScheme.HTTP;
  }
  
  /** generate user agent */
  private String userAgent() {

    // The product and Java versions are fixed text; only the OS name, version and architecture
    // come from system properties.
    String userAgent = "ExampleClient/4.0 (";
    
    String agent = "";
    String javaVer = "1.6.0";
    
    String os = System.getProperty("os.name");
    String version = System.getProperty("os.version");
    String arch = System.getProperty("os.arch");
    
    if ( os.startsWith("Windows") ) {
      agent = "Windows; U; Windows NT " + version + ")";
    }
    
    else if ( os.startsWith("Mac") ) {
      agent = "Macintosh; U; Intel Mac OS X " + version + ")";
    }
    
    else {
      // Any OS other than Windows or Mac is reported as Linux with its architecture.
      agent = "X11; U; Linux " + arch + ")";
    }    
    
    // With os.name Windows 10 and os.version 10.0 this gives "ExampleClient/4.0 (Windows; U;
    // Windows NT 10.0) Java/1.6.0".
    return userAgent + agent + " Java/" + javaVer;
  }

  /**
   * execute the specified request
   * 
   * @param URL
   * @return
   */
  private synchronized IHttpResponseClient execute( URL url, byte[] payload, BodyType bodyType,
      HttpMethod method, List headers, InputStream stream, Long length, IListenerTransfer transferListener, 
      IHttpResponseListener observer, String mime ) throws IOException {
    
    // Synchronized, so one executor sends one request at a time over its shared client.
    IHttpRequestClient request = null;
    IHttpResponseClient response = null;
    
    // get URL/defaults
    String baseurl = url.getHost();
    // getPort is -1 when the URL has no explicit port; the switch below then uses 80 or 443.
    int port = url.getPort();
    String path = url.getPath();
    long contentLength = 0;

    try {
      if ( LogFactory.getLogger(LogCategory.REDIRECT).isLoggable ( Level.FINE ) ) {
        log( Level.FINE, "performing " + method + " request to URL " + url );
      }

      // get the scheme
      UrlScheme scheme = schemeOf( url );

      // create underlying connection for client to user
      IPropertiesConnection connection = null;

      // create proxy
      ProxyEx proxyEx = ProxyEx.createFromJavaProxy( proxy, credentials, proxyUser, proxyPassword );

      switch ( scheme )
      {
          // HTTP mode?
          case HTTP:
              if (port < 1)
                port = 80;

              connection = new PropertiesConnection( baseurl, port, timeout, proxyEx );
              break;


          // HTTPS mode?
          case HTTPS:
              if (port < 1)
                  port = 443;

              connection = new PropertiesConnectionSecure( baseurl, port, timeout, proxyEx, "TLS" );
              break;
      }

      // get a new connector object
      synchronized ( this )
      {
          // The connection built above is used when the client is first created or when the
          // scheme, host or port differs from the current client's; otherwise the client is reused.
          String target = scheme + "://" + baseurl + ":" + port;
          if ( httpClient == null || !target.equals( clientTarget ) ) {

            if ( httpClient != null ) {
              httpClient.closeConnection();
            }
        	  
            // create new client
            if ( LogFactory.getLogger(LogCategory.REDIRECT).isLoggable ( Level.INFO ) ) {
              log( Level.INFO, "(" + logName + "): creating new connector instance to " + url );
            }

            // create new client
            httpClient = FactoryHttp.createClient( connection );
            clientTarget = target;

            // new number
            connectionCount = 0;
          }

          else {

            if ( LogFactory.getLogger(LogCategory.REDIRECT).isLoggable ( Level.FINE ) ) {
                log( Level.FINE, "found existing connector to " + url );
            }
          }

          // connected
          if ( httpClient.isConnected() )
          {
            if ( LogFactory.getLogger(LogCategory.REDIRECT).isLoggable ( Level.FINE ) ) {
              log( Level.FINE, "re-using existing connection to " + url );
            }
          }

          // establish connection
          else
          {
            // connectionCount is reset to 0 for a new client or a new connection and then
            // incremented, so it counts requests on the current connection, starting at 1.
            if ( LogFactory.getLogger(LogCategory.REDIRECT).isLoggable ( Level.INFO ) ) {
              log( Level.INFO, "(" + logName + "): establishing new connection to " + url );
            }
            
            // new number
            connectionCount = 0;
          }

          // increment counter
          connectionCount++;
      }

      // make POST?
      if (method == HttpMethod.POST)
      {
        // make request
        request = FactoryHttp.createRequest("POST", url);

        // form type
        switch ( bodyType )
        {
          // use payload form type
          case FORM:
            if ( LogFactory.getLogger(LogCategory.REDIRECT).isLoggable ( Level.FINE ) ) {
              log( Level.FINE, "using POST mime type application/x-www-form-urlencoded" );
            }

            request.setHeader( "Content-Type", "application/x-www-form-urlencoded" );
          break;

          // binary form type
          case BINARY:
            if ( LogFactory.getLogger(LogCategory.REDIRECT).isLoggable ( Level.FINE ) ) {
              log( Level.FINE, "using POST mime type application/octet-stream" );
            }

            request.setHeader( "Content-Type", "application/octet-stream" );
            break;

          // custom type
          case CUSTOM:
              if ( LogFactory.getLogger(LogCategory.REDIRECT).isLoggable ( Level.FINE ) ) {
                  log( Level.FINE, "using POST with custom mime type : " + mime );
              }

              // post() passes a null mime, so a custom type is set only through postStream.
              request.setHeader( "Content-Type", mime);

              break;
        }
      }

      // make GET
      else
      {
        // make request
        request = FactoryHttp.createRequest("GET", url);
      }

      // disable option to follow redirection
      request.setRedirectionCount( 0 );

      // set the read timeout
      request.setTimeOut( readTimeout );
      // Keep-alive is requested even when closeAfter closes the connection after this call.
      request.addHeader( "Connection", "keep-alive" );

      // set user-agent
      request.addHeader( "User-Agent", userAgent() );

      // add cookies
      if ( cookieStore != null ) {
        // May wait on the cookie store's lock until an earlier request's response is handled.
        cookieStore.attachCookies( request );
      }

      // add others
      if ( headers != null ) {
        request.addHeaders( headers );
      }

      // add content for POST-type requests
      if (method == HttpMethod.POST)
      {
          // fixed-size inputstream?
          if (stream != null) {

              // stream it
              request.setContentOut( new RequestBodyContent( stream, length, transferListener ) );
          }

          // send just bytes in
          else if (payload != null) {

              // create content for array based POST
              request.setContentOut( new HttpContentOutSimple( payload ) );
          }
      }

      // time start
      long start = System.currentTimeMillis();
      
      // do request and get response
      response = httpClient.execute( request );

      if ( response == null ) {
        throw new IOException( "no response received from server " + url );
      }
      
      // time end
      long elapsed = System.currentTimeMillis() - start;

      boolean files = (path.indexOf("provide") >= 0);

      // successful completion?
      if ( response != null && response.getStatusCode() == 200 )
      {
        // success
        log( Level.FINE, "successfully completed request" );
        
        // retain response cookies
        if ( cookieStore != null ) {
          // Response cookies are kept only on status 200; any other status releases the cookie
          // lock through onResponseError instead.
          cookieStore.retainCookies( response );
        }
        
        Collection cookies = response.getCookies();
        if ( cookies != null ) {
          for (Iterator iter = cookies.iterator(); iter.hasNext(); ) {
            
            Cookie cookie = (Cookie) iter.next();
            System.out.println( cookie.getName() );
          }
        }
      }

      // error completion
      else
      {
        // release the cookie lock if set
        if ( cookieStore != null )
          cookieStore.onResponseError();

        if ( LogFactory.getLogger(LogCategory.REDIRECT).isLoggable(Level.FINE) ) {
          log( Level.FINE, "error=" + response.getStatusCode()
              + " communicating with server: " + response.toString() );
        }

        log( Level.WARNING, "error=" + response.getStatusCode()
            + " communicating with server: " + response.getStatusMessage() );
      }
    }

    catch (Throwable exception) {

      // release the cookie lock if set
      if ( cookieStore != null )
        cookieStore.onResponseError();

      // some other issues
      log( Level.WARNING,
          "exception " + exception.getMessage() + " communicating with server " + url );

      // throw wrapped exception
      Exception throwEx = new IOException();
      // Any Throwable, Errors included, is rethrown as an IOException with the original as its
      // cause, after the cookie lock is released.
      throwEx.initCause( exception );

      throw (IOException) throwEx;
    }
    
    // handle cleanup
    finally {
      
      // close input stream from server if set
      if (stream != null) {
        
        // Closes the caller's request stream on success and on failure, so it cannot be reused
        // after this call.
        if ( LogFactory.getLogger(LogCategory.REDIRECT).isLoggable(Level.FINE) ) {
          log( Level.FINE, "closing resource input stream" );
        }

        // close stream
        stream.close();
      }
        
      // close connection
      if ( closeAfter ) {
          
          // With closeAfter, the connection is closed after every call, whether it succeeded or
          // failed; the next call reuses the same client.
          if ( LogFactory.getLogger(LogCategory.REDIRECT).isLoggable(Level.FINE) ) {
              log( Level.FINE, "client is closing the connection" );
          }

          // close me.
          httpClient.closeConnection();
      }

    }
   
    return response;
  }

  //---------------------------------------------------------------------------
  // public methods
  //---------------------------------------------------------------------------

  /** POST */
  public IHttpResponseClient post( URL url, byte[] payload, BodyType bodyType )
      throws IOException {
    // Byte-array POST with no extra headers, listeners or mime type.
    return execute( url, payload, bodyType, HttpMethod.POST, null, null, null, null, null, null );
  }

  /** POST data */
  public IHttpResponseClient postStream( URL url, InputStream requestStream, Long length, BodyType bodyType, List headers,
      IListenerTransfer transferListener, IHttpResponseListener observer, String mimeType) throws IOException {
    // Sends only the stream; when requestStream is null no body is set, because payload is null
    // here.
    return execute( url, null, bodyType, HttpMethod.POST, headers, requestStream, length, transferListener, observer, mimeType );
  }
  
  /** GET */
  public IHttpResponseClient get( URL url ) throws IOException {
    return execute( url, null, null, HttpMethod.GET, null, null, null, null, null, null);
  }
}

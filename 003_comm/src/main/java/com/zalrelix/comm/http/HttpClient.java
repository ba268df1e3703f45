/*
 * Runs HTTP requests over one non-blocking session at a time: each request is queued with its
 * exchange, and a connection state machine, driven by session callbacks, moves it through
 * connecting, sending and receiving. Callers enqueue through doExecuteAsync (doExecute also
 * waits), which starts a connect when the state allows. SessionHandler then installs the HTTP
 * codec and, for secure properties, an SSL filter. It sends the request head, streams body chunks,
 * and passes decoded response heads and content parts back into the client. Redirects and proxy
 * 407 challenges are answered internally by rewriting the request and either resending it on the
 * same session or closing and reconnecting. Errors, closes and cancellation drain or fail the
 * queue and notify listeners, while the state and the session field are changed under one lock
 * object.
 */
package com.zalrelix.comm.http;

import com.zalrelix.comm.EventTransferProgress;
import com.zalrelix.comm.FactorySession;
import com.zalrelix.comm.IListenerTransfer;
import com.zalrelix.comm.IPacketIn;
import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.comm.IPropertiesConnectionSecure;
import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.comm.PropertiesConnectionSecure;
import com.zalrelix.comm.ProxyEx;
import com.zalrelix.comm.common.IFuture;
import com.zalrelix.comm.common.IFutureConnect;
import com.zalrelix.comm.common.IHandler;
import com.zalrelix.comm.common.ISession;
import com.zalrelix.comm.common.IdleStatus;
import com.zalrelix.comm.common.IoFutureListener;
import com.zalrelix.comm.common.RuntimeIOException;
import com.zalrelix.comm.common.TrafficMask;
import com.zalrelix.comm.common.support.SessionAttributeKeys;
import com.zalrelix.comm.filter.SslFilter;
import com.zalrelix.comm.filter.codec.DecoderProtocolException;
import com.zalrelix.comm.filter.codec.ProtocolCodecException;
import com.zalrelix.comm.filter.httpcodec.HttpProtocolCodec;
import com.zalrelix.comm.handler.ProxyFailureException;
import com.zalrelix.comm.handler.negotiate.ProxyHandshakeException;
import com.zalrelix.comm.http.auth.HttpAuthenticationException;
import com.zalrelix.comm.http.auth.HttpAuthenticator;
import com.zalrelix.comm.http.content.HttpContentOutChunk;
import com.zalrelix.comm.http.content.HttpRequestPacketIn;
import com.zalrelix.comm.util.CommLogger;
import com.zalrelix.comm.util.SessionDescriber;
import com.zalrelix.commonutil.dev.DbgEx;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

/**
 * Implementation of the HTTP client.
 */
public class HttpClient extends HttpClientBase 
{
    /**
     * Lifecycle states of the client connection. checkStateChange lists which previous states each
     * target accepts. INIT and DISCONNECTED are the inactive states from which connectNonBlock may
     * open a new session.
     */
    public static enum ConnectionState
    {
        INIT,
        CONNECTING, CONNECTED,EXCEPTION,
        SENDING_REQUEST, 
        RECONNECT, CANCELLING, RECEIVED_HEADERS,RECEIVED_CONTENT_PART,
        RECEIVED_RESPONSE_COMPLETE, DISCONNECTING, DISCONNECTED 
    }

    /**
     * Read once when the class loads. It gates info tracing and makes describeWithState produce
     * the long form with state, queue and session.
     */
    private static final boolean logInfoEnabled = CommLogger.getLogger().canLogInfo("HTTPCln");
    /**
     * When set, onSessionOpened stores this client on the session under "Http.Client.Cur", and
     * descriptions use the long form.
     */
    private static final boolean traceIllegalClose = CommLogger.getLogger().getTag("HttpClientTraceIllegalClose", false);
    /**
     * Passed as the idleCheck flag to canSend when a WRITER_IDLE event arrives in sessionIdle.
     */
    private static boolean traceIdle = CommLogger.getLogger().getTag("HttpClientTraceIdlle", false);
    /**
     * A session used to send HTTP requests and receive the HTTP responses.
     */
    private ISession session;
    /**
     * Guards connectionState, the session field and the queue drains. Because Java monitors are
     * reentrant, helpers such as isInactive and canSend can be called by code that already holds
     * it.
     */
    private final Object lock = new Object();
    private final RequestQueue requestQueue;
    private ConnectionState connectionState = ConnectionState.INIT;
    /**
     * Replaced by every connectSession call. onSessionClosed reads its recorded connect failure to
     * choose the error reported for an in-flight request.
     */
    private ConnectMonitor connectMonitor;
    /**
     * Properties of the session being connected, which may point at a redirect host. The SSL
     * filter and the hostname check use its host, while connectionProperties keeps the properties
     * given at construction.
     */
    private IPropertiesConnection sessionConnProp;
    /**
     * Running count of response body bytes written to the output stream for the current response.
     * It is reset to 0 when a response completes or its last part arrives, and it is reported in
     * progress and exception events.
     */
    private long transferredBytes=0;
    private static final String HTTP_CODEC_NAME = "HttpClientNIO.HttpCodec";
    private static final String SSL_FILTER_NAME = "HttpClientNIO.SSLFilter";
    /**
     * Session attribute holding the read deadline in milliseconds. setupReadTimeout stores it and
     * sessionIdle checks it on READER_IDLE.
     */
    private static final String IDLE_ATTR_NAME = "HttpClientNIO.Read.Session.Iddle"; 
    
    /**
     * Created in onSessionCreated only when the client is proxied. It is set to null when a
     * redirect forces a reconnect. It answers Proxy-Authenticate challenges and supplies the
     * Proxy-Authorization value.
     */
    private HttpAuthenticator ntlmAuth;
    
    /**
     * True only for non-secure properties whose proxy is an HTTP proxy. A secure connection
     * through an HTTP proxy returns false, so addProxyHeaders adds nothing and no authenticator is
     * created for it.
     */
    public boolean isProxied() {
      return !(connectionProperties instanceof IPropertiesConnectionSecure)
              && connectionProperties.getProxy() != null
              && connectionProperties.getProxy().isHttp();
    }

    /**
     * Wraps the host, port, proxy and timeout in a PropertiesConnection and delegates to the
     * properties constructor.
     */
    public HttpClient(String hostName, int port, ProxyEx proxy, int timeOutMs) 
    {
        this(new PropertiesConnection(hostName, port, timeOutMs, proxy));
    }
    
    /**
     * The properties are rewritten by toHttpConnection before the base class stores them. A null
     * argument fails there with NullPointerException, because null is no instance and the plain
     * branch calls getHostName on it. The queue is keyed by the clientId set in the base class.
     */
    public HttpClient(IPropertiesConnection connProp) throws NullPointerException 
    {
        super(toHttpConnection(connProp));
        requestQueue = new RequestQueue(clientId);
    }
    
    /**
     * Takes one of two paths. Without a session, the state becomes CANCELLING unless already
     * inactive, and every queued listener is collected. With a session, the session is closed. If
     * the client is active, the state becomes CANCELLING and the queue is reset without collecting
     * anyone; otherwise the listeners are collected.
     */
    @Override
    public void closeConnection() 
    {
        List<IHttpResponseListener> listenersNotify = null;
        synchronized( lock )
        {
            if( null == session )
            {
                if( false == isInactive() )
                {
                    setState( ConnectionState.CANCELLING);
                }
                if( logInfoEnabled )
                {
                    CommLogger.getLogger().traceWarn( "HTTPCln", describeWithState( "Trying to closing session while it still not created" ) );
                }
                // collect the pending listeners to notify them
                listenersNotify=   requestQueue.drainAll();
            }
            else
            {
                // Full traffic is restored before closing, because setupReadTimeout narrows the
                // mask to READ while a response is awaited. The SSL filter is also taken out of
                // the chain if present.
                session.setTrafficMask( TrafficMask.ALL );
                session.getFilterChain().removeIfExist( SSL_FILTER_NAME );
                session.close();
                
                if( false == isInactive() )
                {
                    setState( ConnectionState.CANCELLING );
                    if( logInfoEnabled )
                    {
                        CommLogger.getLogger().traceInfo( "HTTPCln", describeWithState( "Closing HTTP Client:" ) );
                    }
                    // No listeners are collected on this path. The close leads to onSessionClosed,
                    // which calls requestQueue.fail, and onSessionOpened also fails the queue if
                    // the state is still CANCELLING.
                    requestQueue.resetAll();
                }
                else
                {
                    listenersNotify=   requestQueue.drainAll();
                    if( logInfoEnabled )
                    {
                        CommLogger.getLogger().traceInfo( "HTTPCln", describeWithState( "Client is already closed" ) );
                    }
                }
            }
        }
        // Listeners are called after the lock is released, each receiving the same
        // CancelledTransferException instance.
        if (null != listenersNotify)
        {
            CancelledTransferException ex= new CancelledTransferException( "Execution cancelled" );
            for( IHttpResponseListener listener: listenersNotify ) 
            {
                listener.error( ex );
            }
        }
        if( logInfoEnabled ) CommLogger.getLogger().traceInfo( "HTTPCln", describeWithState( "Closing HTTP Client done: " ) );
    }
    
    /**
     * Returns false before any session has been created; otherwise it reports the live state of
     * the current session.
     */
    @Override
    public boolean isConnected() {
        synchronized (lock) {
            if (null == session) {
                if( logInfoEnabled ) CommLogger.getLogger().traceInfo( "HTTPCln", describeWithState( "Session not created yet" ) );                
                return false;
            } else {
                return session.isConnected();
            }
        }
    }

    /**
     * Acts under the lock in one of three cases. From an inactive state, it moves to CONNECTING
     * and opens a new session with a fresh SessionHandler. With a session already present, it
     * wakes that session so its idle handler sends the next request. While a connect is pending
     * with no session yet, it does nothing, and the opened or secured callback sends the request.
     */
    private final void connectNonBlock(IPropertiesConnection connProp) throws NullPointerException 
    {
        if( null == connProp )
        {
            throw new NullPointerException( "Properties connection" );
        }
        
        if( logInfoEnabled )        
        {
            CommLogger.getLogger().traceInfo( "HTTPCln", describeWithState( "Executing" ));
        }
        
        synchronized (lock) 
        {
            try
            {
                if (isInactive()) 
                {
                    if( logInfoEnabled ) CommLogger.getLogger().traceInfo( "HTTPCln", describeWithState( "\tConnect non block" ) );
                    setState( ConnectionState.CONNECTING);
                    connectSession(new SessionHandler(), connProp);
                } 
                else if (session != null) 
                {
                    if( logInfoEnabled )
                    { 
                        CommLogger.getLogger().traceInfo( "HTTPCln", describeWithState( "Session is connected launch idle to executre" ) );                        
                    }
                    // send the value so that we have one generic entry point in idle function  
                    session.setAttribute( "private.force.wakeup.session.selecotor", IdleStatus.WRITER_IDLE );
                    // The sessionIdle WRITER_IDLE branch is the path that then calls sendRequest,
                    // provided canSend allows it.
                    session.resumeWrite();                    
                }
                else              
                {
                	if( logInfoEnabled )
                    { 
                        CommLogger.getLogger().traceInfo( "HTTPCln", describeWithState( "Session not created wating to crete to execute next request" ) );                        
                    }
                }
            }
            catch( IOException ex )
            {
                // A connect that fails at once, such as an UnknownHostException, moves the state
                // to DISCONNECTED and reports the exception to every queued listener.
                setState( ConnectionState.DISCONNECTED );
                for( IHttpResponseListener listen: requestQueue.drainAll() )
                    listen.error( ex );
            }
        }
    }
    
    /**
     * Blocking form: it queues the request like doExecuteAsync, then waits on the exchange until
     * it completes.
     */
    @Override
    protected void doExecute( HttpRequest request, HttpExchange exch ) throws InterruptedIOException
    {
        doExecuteAsync( request, exch );
        exch.waitForCompletion();
    }
    
    /**
     * Rejects a null exchange or a null request, queues a copy of the request, and starts a
     * connect only when canSend(true) reports that the queue and the state allow it.
     */
    @Override
    protected void doExecuteAsync( HttpRequest request, HttpExchange exch) {
        if( exch == null ) throw new NullPointerException( "Http Listener" );
        
        if( request == null ) throw new NullPointerException( "Http Request" );
        // The HTTP request can be modified by the network side no need to reflect that to the client user 
        request = new HttpRequest(request);
        if( logInfoEnabled ) CommLogger.getLogger().traceInfo( "HTTPCln", 
                describeWithState( "New request: " + request.getMethod() + ' ' + request.getUrl() ) 
                        + DbgEx.toString( request ) );   
    
        
        requestQueue.add(request, exch);

        if( logInfoEnabled ) CommLogger.getLogger().traceInfo( "HTTPCln", describeWithState( "Request added" ) );   
        // Try to send the next request
        if( canSend(true) ) connectNonBlock(connectionProperties);
    }
    
    /**
     * Inactive means INIT or DISCONNECTED. DISCONNECTING and CANCELLING count as active here.
     */
    private final boolean isInactive()
    {
        synchronized( lock )
        {
            ConnectionState st = getConnectionState();
            return ( st == ConnectionState.DISCONNECTED || st == ConnectionState.INIT);
        }
    }
    
    /**
     * Requires both a queue ready to send, with idleCheck passed through, and one of four states.
     * For example, during SENDING_REQUEST or RECEIVED_HEADERS it returns false however many
     * requests are queued.
     */
    private final boolean canSend( boolean idleCheck )
    {
        synchronized( lock )
        {
            return requestQueue.isReadyToSend( idleCheck )
                    && (getConnectionState() == ConnectionState.INIT
                    || getConnectionState() == ConnectionState.DISCONNECTED 
                    || getConnectionState() == ConnectionState.CANCELLING
                    || getConnectionState() == ConnectionState.RECEIVED_RESPONSE_COMPLETE 
                   );
        }
    }
    
    /**
     * Converts the properties again, so redirect targets also get the HTTP client wrappers. It
     * starts an asynchronous connect with the given handler and attaches a new ConnectMonitor to
     * the future. A declared UnknownHostException reaches connectNonBlock's IOException handler.
     */
    private final void connectSession(IHandler handler,IPropertiesConnection connProp) throws UnknownHostException 
    {
        sessionConnProp = toHttpConnection(connProp);
        IFutureConnect fut = FactorySession.connect(handler, sessionConnProp);
        
        connectMonitor = new ConnectMonitor();
        fut.addListener( connectMonitor );
    }
    
    /**
     * Secure properties become PropertiesConnectionSecureHttpClient. An instance that already has
     * a verifier is cloned; any other secure instance is rebuilt with a
     * CheckSpoofingHttpsHostnameVerifier and the same SSL context. Every other properties object
     * becomes a PropertiesConnectionHttpClient with host, port, timeout and proxy.
     */
    private static final IPropertiesConnection toHttpConnection(IPropertiesConnection conn ) 
    {
        IPropertiesConnection res = null;
        if(conn instanceof PropertiesConnectionSecure ) 
        {
            if(conn instanceof PropertiesConnectionSecureHttpClient 
                    && null != ((PropertiesConnectionSecureHttpClient) conn).getVerifier() )
            {
                res = conn.clone();    
            }
            else
            {
                PropertiesConnectionSecure connSec = (PropertiesConnectionSecure) conn; 
                res = new PropertiesConnectionSecureHttpClient (
                        connSec.getHostName(), 
                        connSec.getPort(), 
                        connSec.getTimeOutMs(), 
                        connSec.getProxy(), 
                        connSec.getSLLContext(),
                        new CheckSpoofingHttpsHostnameVerifier());
            }
        } 
        else 
        {
            res = new PropertiesConnectionHttpClient( conn.getHostName(), 
                    conn.getPort(), conn.getTimeOutMs(),conn.getProxy() );
        } 
        
        return res;
    }
    
    private static boolean isSameHost(HttpResponse response)
            throws MalformedURLException, UnknownHostException {
      URL url = response.getRequest().getUrl();
      String location = response.getLocation();
      if (location.startsWith("/")) {
        return true;
      }
      URL locationUrl = new URL(url, location);
      if (!url.getProtocol().equalsIgnoreCase(locationUrl.getProtocol())
              || (url.getPort() == -1 ? url.getDefaultPort() : url.getPort())
                 != (locationUrl.getPort() == -1 ? locationUrl.getDefaultPort() : locationUrl.getPort())) {
        return false;
      }
      InetAddress inetAddress1 = InetAddress.getByName(url.getHost());
      InetAddress inetAddress2 = InetAddress.getByName(locationUrl.getHost());
      return Arrays.equals(inetAddress1.getAddress(), inetAddress2.getAddress());
    }
    
    private static HttpRequest buildRedirect(HttpResponse response) throws MalformedURLException 
    {
        URL url = null;
        String redirLocation = response.getLocation();
        if (redirLocation.startsWith("/")) 
            url = new URL(response.getUrl(), redirLocation);
         else 
            url = new URL(response.getUrl(), redirLocation);
        
        if( logInfoEnabled )
        {
            CommLogger.getLogger().traceInfo( "HTTPCln", "\t\tRedirection \n from :"+response.getUrl() + " to " + url );
        }
        
        HttpRequest request = response.getRequest();
        request.setUrl(url);
        request.setRedirectionCount( request.getRedirectionCount() - 1 );
        //the redirect web server might send a Set-Cookie header 
        request.addCookies( response.getCookies() );
        return request;
    }

    /**
     * Throws IllegalStateException unless the session is the client's current one. It sends only
     * from CONNECTED or RECEIVED_RESPONSE_COMPLETE, the states from which checkStateChange accepts
     * SENDING_REQUEST; in any other state it logs and leaves the request queued. An empty queue
     * sends nothing.
     */
    private final void sendRequest( ISession session ) throws IOException 
    {
        checkSession( session );
        if ( getConnectionState() == ConnectionState.CONNECTED || getConnectionState() == ConnectionState.RECEIVED_RESPONSE_COMPLETE) 
        {                
            session.setAttribute( "CURRENT_REQUEST", requestQueue );            
            if( requestQueue.hasRequests() )
            {   
                HttpRequest request = requestQueue.getRequest();
                // Proxy headers are added just before the write, so a request rebuilt after a 407
                // carries the latest authorization.
                addProxyHeaders(request);
                request.markStartTime();                
                setState( ConnectionState.SENDING_REQUEST );
                requestQueue.onSending();
                // The mask is reopened to ALL because setupReadTimeout left it at READ after the
                // previous request.
                session.setTrafficMask(TrafficMask.ALL);
                session.write( request );
            }
        }
        else
        {
            CommLogger.getLogger().traceInfo( "HTTPCln", "Trying to execute request in invalid state=" + getConnectionState() + " waiting to change state" );
        }
    }
    
    /**
     * Handles one decoded body part. For redirect and 407 responses, the body is skipped and an
     * empty part completes the response. Otherwise the bytes are copied to the queue's output
     * stream in chunks no larger than the preferred size, with a progress event per chunk. A true
     * return from the listener is answered with a finishing event and markFinished. For example,
     * 10000 bytes with a preferred size of 4096 are copied as 4096, 4096 and 1808.
     */
    private void onContentPart( ISession session, HttpRequestPacketIn mess) throws IOException 
    {    	
    	 setState(ConnectionState.RECEIVED_CONTENT_PART);
    	 HttpResponse response = (HttpResponse) mess.getMessage(); 
         
         if( isRetryResponse(response) )
         {            
             if( mess.isEmpty() )
             {
            	 transferredBytes=0;
                 onResponseComplete( session, response );
             }
             else
             {
                 // skip all data.
                 int bytesToRead = mess.getOffset();
                 // getOffset() is taken as the number of body bytes in this part, and skipping
                 // them leaves the buffer consumed.
                 mess.getBuffer().skip( bytesToRead );
             }
             return;
         } 
    	 IListenerTransfer listener = response.getContentIn().getListenerTransfer();
         
    	 // On the last part, a progress event carrying only the sequence number is sent first; a
    	 // true reply leads to a finishing event and markFinished.
    	 if( listener != null && mess.isLast() )
         {
             transferredBytes=0;
             if( response.getContentIn().getListenerTransfer().transferProgress( new EventTransferProgress( response.getSequenceNumber()) ) )
             {
                 listener.transferProgress( new EventTransferProgress( true,0, response.getSequenceNumber()) );
                 response.markFinished();
             }
         }    	 
         // an empty part completes the response
         if( mess.isEmpty() )
         {
        	 if( listener != null ) 
        	 {                  
        		 listener.transferProgress( new EventTransferProgress(false, transferredBytes, response.getSequenceNumber()) );
        	 }
        	 transferredBytes=0;
        	 onResponseComplete(session, response);         	 
         }
         else
         {
        	 OutputStream streamOut = requestQueue.getOutputStream(response);
             int bytesToRead = mess.getOffset();
             
             while( bytesToRead != 0 )
             {
            	 int chunkSize = Math.min( response.getContentIn().getPreferredChunkSize(), bytesToRead );
            	 // A preferred chunk size of 0 or less would leave bytesToRead unchanged and loop
            	 // forever, so it is rejected.
            	 if( chunkSize <= 0) 
                 {
            		 throw new IllegalStateException( "read bytes count out of range" );
                 }
                 byte buff[] = new byte[ chunkSize ];
                 mess.getBuffer().get(buff);
                 streamOut.write(buff);
                 transferredBytes=transferredBytes + chunkSize;
                 // Flushed after every chunk, so the stream's consumer has the bytes before the
                 // progress event for them is sent.
                 streamOut.flush();
                 if( null != listener ) 
                 {
                     if( listener.transferProgress( new EventTransferProgress(EventTransferProgress.State.InProgress, chunkSize, transferredBytes, response.getSequenceNumber()) ) ) 
                     {                     
                         listener.transferProgress( new EventTransferProgress(true, 0, response.getSequenceNumber()) );
                         response.markFinished();
                     }
                 }               
                 bytesToRead -= chunkSize;
             }
         }
    }
    
    /**
     * The state moves to RECEIVED_RESPONSE_COMPLETE first, because sending the next request and
     * RECONNECT both require it. A 407 goes to handleProxyAuth. A same-host redirect on a
     * kept-alive connection is resent on this session. Any other redirect closes the session and
     * sets RECONNECT, so onSessionClosed connects to the new host. A normal response is removed
     * from the queue and handed to its listener, after which the session is closed, the next
     * request sent, or the read idle check turned off.
     */
    private final void onResponseComplete( ISession session, HttpResponse response ) throws IOException
    {        
        if( logInfoEnabled ) CommLogger.getLogger().traceInfo( "HTTPCln", describeWithState( "Receive done" ));
        
        setState( ConnectionState.RECEIVED_RESPONSE_COMPLETE);
        
        if( response.getStatusCode() == 407 )
        {
            handleProxyAuth(response);
            return;
        }
        
        requestQueue.setResponse(response);
        
        // Either side asking to close the connection prevents reuse for a redirect or for the next
        // request.
        boolean connectionClose = response.isConnectionClose() || response.getRequest().isConnectionClose();

        if( response.isRedirect())
        {
            if( isSameHost(response) && false == connectionClose ){
                  HttpRequest requestNext = buildRedirect(response);                  
                  requestQueue.markSent( requestNext );
                  sendRequest( session );
            } else {
                  HttpRequest requestNext = buildRedirect(response);                  
                  requestQueue.markSent( requestNext );
                  session.setTrafficMask( TrafficMask.ALL );
                  // The authenticator is dropped on a cross-host or closing redirect, so
                  // onSessionCreated builds a new one for the next proxied session.
                  ntlmAuth = null;
                  session.close();
                  setState(ConnectionState.RECONNECT);
            }
        }
        else
        {
            ListenerResponsePair pair = requestQueue.removeExecuted();
            if( pair != null && pair.getListener() != null )
            {
                pair.getListener().receivedContent( response );                
            }
            if( connectionClose)
            {                
                session.close();
                setState( ConnectionState.DISCONNECTING);
            }
            else if( requestQueue.isReadyToSend( true ) )
            {
                sendRequest( session );  
            }
            else
            {                    
                // Sets the reader idle time from setupReadTimeout back to 0 while no request is
                // outstanding.
                session.setIdleTime(IdleStatus.READER_IDLE, 0);
            }
        }
    }
    
    /**
     * Unlike a cross-host redirect, this always closes and reconnects through RECONNECT while
     * keeping ntlmAuth. The challenge state recorded by buildAuthRequest is therefore used when
     * the rebuilt request is sent on the new connection.
     */
    private void handleProxyAuth(HttpResponse response)
            throws ProxyFailureException, ProxyHandshakeException,
                   HttpAuthenticationException, UnsupportedEncodingException 
    {
        HttpRequest requestNext = buildAuthRequest(response);                  
        requestQueue.setResponse(response);
        requestQueue.markSent(requestNext);
        session.setTrafficMask(TrafficMask.ALL);
        session.close();
        setState(ConnectionState.RECONNECT);
    }

    /**
     * Applies only when isProxied is true: it asks the proxy to keep the connection alive, marks
     * the request body to be kept, and adds Proxy-Authorization when the authenticator has a
     * value.
     */
    private void addProxyHeaders(HttpRequest request) {
        if (isProxied()) {
            request.setHeader("Proxy-Connection", "keep-alive");
            request.setKeepBody(true);
            
            if (ntlmAuth.getAuthorization() != null) {
              request.setHeader("Proxy-Authorization", ntlmAuth.getAuthorization());
            }
        }
    }

    private HttpRequest buildAuthRequest(HttpResponse response)
            throws ProxyFailureException, ProxyHandshakeException,
                   HttpAuthenticationException, UnsupportedEncodingException {
      HttpRequest request = response.getRequest();
      String challenge = response.getHeader("Proxy-Authenticate");
      URL url = response.getUrl();
      String path = url.getPath();
      if (path.length() == 0) {
        path = "/";
      }
      StringBuffer buffer = new StringBuffer(path);
      String query = url.getQuery();
      if (query != null) {
        if (query.indexOf("?") != 0) {
          buffer.append("?");
        }
        buffer.append(query);
      }
      path = buffer.toString();
      ntlmAuth.handleChallenge(challenge, path, response.getRequest().getMethod());
      addProxyHeaders(request);
      return request;
    }

    /**
     * Both kinds are answered inside the client and never passed to receivedHead or
     * receivedContent.
     */
    private static boolean isRetryResponse( HttpResponse resp )
    {
        return resp.isRedirect() || resp.getStatusCode() == 407;
    }
    
    /**
     * Packets are ignored while CANCELLING. A response head is shown to the listener at the front
     * of the queue unless it is a redirect or 407, and then the state moves to RECEIVED_HEADERS.
     * Content parts go to onContentPart, and any other packet type is dropped.
     */
    private void onPacket( ISession session, IPacketIn mess ) throws Exception
    {
        if( getConnectionState() == ConnectionState.CANCELLING )
            return;
        
        if( mess instanceof HttpResponse )
        {
            HttpResponse response = (HttpResponse) mess;
            
            if( logInfoEnabled ) CommLogger.getLogger().traceInfo( "HTTPCln", describeWithState( "Receive Head:"+ response.getStatusCode() ) );
            
            // redirects and 407 are handled internally and not reported to the user
            if ( !isRetryResponse(response)) requestQueue.peekListener().receivedHead( response );

            setState( ConnectionState.RECEIVED_HEADERS );      
        }
        else if( mess instanceof HttpRequestPacketIn )
        {                     
            onContentPart( session,  (HttpRequestPacketIn) mess);          
        }
    }

    /**
     * Records the session, then adds the HTTP codec once at the end of the chain. For secure
     * properties, it puts an SSL filter in client mode first in the chain, using the SSL context
     * from connectionProperties but the host and port of sessionConnProp, which may be a redirect
     * target.
     */
    private void onSessionCreated( ISession session ) throws Exception 
    {
        updateSession( session );
        if( logInfoEnabled ) CommLogger.getLogger().traceInfo( "HTTPCln", describeWithState( "Session was created "+ session ) );         
        
        if (session.getFilterChain().contains( HTTP_CODEC_NAME ) == false)
        {
            session.getFilterChain().addLast( HTTP_CODEC_NAME, new HttpProtocolCodec() );
        }
        
        if( connectionProperties instanceof IPropertiesConnectionSecure )
        {
            SslFilter sslFilter = new SslFilter( ((IPropertiesConnectionSecure)connectionProperties).getSLLContext(), sessionConnProp.getHostName(), sessionConnProp.getPort()  );
            sslFilter.setClientMode(true);            
            // The messageReceived branch for SslFilter.SslMessage, where SESSION_SECURED triggers
            // the first request, relies on these notifications.
            session.setAttribute(SslFilter.NOTIFY_ATTRIBUTE);
            session.getFilterChain().addFirstIfNotExist( SSL_FILTER_NAME, sslFilter);                        
        }
        // create the proxy authenticator if it is missing
        if (isProxied() && ntlmAuth == null)
        {     
            ntlmAuth= new HttpAuthenticator(connectionProperties.getProxy().getDomainNtlm(), connectionProperties.getProxy().getHostNtlm(), connectionProperties.getProxy().getAuth());
        }
    }
    
    /**
     * Guards callbacks against a session other than the one recorded by updateSession.
     */
    private void checkSession( ISession session )
    {
        if( session != this.session )
            throw new IllegalStateException( describeWithState( "Session: "+session+" is different form Client" ) );
    }
    
    /**
     * If closeConnection ran while connecting, the queue is failed and the session closed.
     * Otherwise the state becomes CONNECTED. Plain sessions send the first request here, while
     * secure ones wait for SESSION_SECURED in messageReceived, where the hostname is checked
     * first.
     */
    private void onSessionOpened( ISession session ) throws Exception 
    {        
        if( traceIllegalClose )
        {    
        	    session.setAttribute( "Http.Client.Cur", this );
        }
        if( logInfoEnabled )
        {
            CommLogger.getLogger().traceInfo( "HTTPCln", describeWithState( "Session was opened" ) );    
        }
        if (getConnectionState() == ConnectionState.CANCELLING)
        {
        	requestQueue.fail( new CancelledTransferException( "Execution Canceled" ) );
        	session.close();
        	return;
        }
        setState( ConnectionState.CONNECTED );
        // secure connections send the request once the SSL session is established
        if( false == this.connectionProperties instanceof PropertiesConnectionSecure )
        {
            requestQueue.getRequest().markStartTime();
            sendRequest( session );            
        }
    }
    
    /**
     * Fails the queue first, then acts on the state at close time. RECONNECT opens properties for
     * the host and port of the queued request's URL, keeping the timeout, proxy, SSL context and
     * verifier. An in-flight state reports one error to the executing request's listener.
     * Afterwards the state is DISCONNECTED, and a new connect starts if requests remain.
     */
    private void onSessionClosed( ISession session ) throws Exception 
    {
        if( logInfoEnabled ) CommLogger.getLogger().traceInfo( "HTTPCln", describeWithState( "Session was closed ") );               
        
        requestQueue.fail( new CancelledTransferException( "Execution cancelled" ) );
        
        switch (getConnectionState()) {
            case RECONNECT :
                HttpRequest request = requestQueue.getRequest();
                IPropertiesConnection newConn;
                if (this.connectionProperties instanceof PropertiesConnectionSecure) {
                    if (this.connectionProperties instanceof PropertiesConnectionSecureHttpClient) {
                        newConn = new PropertiesConnectionSecureHttpClient(
                                request.getUrl().getHost(),
                                request.getPort(),
                                connectionProperties.getTimeOutMs(),
                                connectionProperties.getProxy(),
                                ((PropertiesConnectionSecure) this.connectionProperties).getSLLContext(),
                                ((PropertiesConnectionSecureHttpClient) this.connectionProperties).getVerifier());
                    } else {
                        newConn = new PropertiesConnectionSecureHttpClient(
                                request.getUrl().getHost(),
                                request.getPort(),
                                connectionProperties.getTimeOutMs(),
                                connectionProperties.getProxy(),
                                ((PropertiesConnectionSecure) this.connectionProperties).getSLLContext(),
                                new CheckSpoofingHttpsHostnameVerifier());
                    }
                } else {
                    newConn = new PropertiesConnectionHttpClient(
                            request.getUrl().getHost(), request.getPort(),
                            connectionProperties.getTimeOutMs(),
                            connectionProperties.getProxy());
                }
                // DISCONNECTED must be set before connecting, because connectNonBlock opens a
                // session only from an inactive state and CONNECTING accepts only INIT or
                // DISCONNECTED.
                setState(ConnectionState.DISCONNECTED);
                connectNonBlock(newConn);
                return;
            case RECEIVED_HEADERS :
            case RECEIVED_CONTENT_PART :
            case SENDING_REQUEST :
            case EXCEPTION :
                // inform the listener of the request in progress
                ListenerResponsePair pair = requestQueue.removeExecuting();
                if (pair != null) {
                    Throwable thr = null;
                    if (connectMonitor.getFailure() != null)
                        thr = connectMonitor.getFailure();
                    else if (pair.getResponse() != null)
                        thr = new IncompleteResponseException(pair.getResponse());
                    else
                        thr = new IOException(
                                "Server closed the connection before receiving response");
                    if (null != pair.getListener())
                        pair.getListener().error(thr);
                }
                break;
        }
        setState( ConnectionState.DISCONNECTED);
        
        // Requests still queued, such as ones added while the old session was closing, trigger a
        // connect with the original properties.
        if( requestQueue.hasRequests() )
        {
            connectNonBlock(connectionProperties);
        }
    }

    /**
     * Codec exceptions with a cause are unwrapped, and both they and IO-related errors mark the
     * session for closing. An SSLException reports to every queued listener. On a DISCONNECTED
     * client the error is only logged. Otherwise the state becomes EXCEPTION, the transfer
     * listener is told once with the bytes seen so far, the session is closed if marked, and
     * either all queued listeners or only the executing one receive the error.
     */
    private void onException(ISession session, Throwable ex) throws Exception 
    {
        boolean closeSession = false;
        if( ( ex instanceof DecoderProtocolException  || ex instanceof ProtocolCodecException) && ex.getCause() != null )
        {
            ex = ex.getCause();
            closeSession = true;
        }
    
        if ( closeSession == false && ( ex instanceof IOException || 
                                       (ex.getCause() != null && ex.getCause() instanceof IOException)) )
        {
            closeSession = true;  
        } 
        
        if( ex instanceof SSLException )
        {
            List<IHttpResponseListener> respListen = null;
            synchronized( lock )
            {
                respListen = requestQueue.drainAll();
            }
            for( IHttpResponseListener listen: respListen ) 
                listen.error( ex );            
        }  
        
        ConnectionState prevState = getConnectionState(); 
        if( prevState == ConnectionState.DISCONNECTED )
        {
            CommLogger.getLogger().traceInfo( "HTTPCln", "Exception on closed session"+ ex.getMessage() );            
        }
        else
        {
            setState( ConnectionState.EXCEPTION );
            // Skipped when the previous state was already EXCEPTION, so repeated errors give a
            // single transfer event, and skipped for cancellations. The -1 stands in the
            // sequence-number position used by other progress events.
            if( requestQueue.hasPendingResponse() && prevState != ConnectionState.EXCEPTION && false == ex instanceof CancelledTransferException)
            {     
                HttpRequest request =requestQueue.getRequest(); 
                IListenerTransfer listen = request.getContentIn().getListenerTransfer();
                if( null != listen ) 
	            {
	                listen.transferProgress( new EventTransferProgress( ex, transferredBytes, -1 ));
	            }
            }
            if( closeSession )
            {
                session.setTrafficMask( TrafficMask.ALL );
                session.close();
            }
            
            // On a secure connection, an error while still CONNECTED, before the first request is
            // sent after the handshake, fails every queued request; in other cases only the
            // executing one is failed.
            if( connectionProperties instanceof PropertiesConnectionSecure && prevState == ConnectionState.CONNECTED )
            {
                // remove all pending requests
                List<IHttpResponseListener> respListen = null;
                synchronized( lock )
                {
                    respListen = requestQueue.drainAll();
                }
                for( IHttpResponseListener listen: respListen ) 
                    listen.error( ex );
            }
            else
            {
                 ListenerResponsePair pair = requestQueue.removeExecuting();
                 if( pair != null )
                 {
                     pair.getListener().error( ex );                   
                 }
                 else
                 {
                     CommLogger.getLogger().traceInfo( "HTTPCln", "No Listener in response queue to notify the error " + ex );                    
                 }
            }
        }
    }
    
    
    /**
     * Adapts the session callbacks to the client. The opened, closed and idle callbacks check that
     * the session is the current one, while the created, received and sent callbacks record it
     * through updateSession instead.
     */
    private final class SessionHandler implements IHandler 
    {
        @Override
        public void sessionCreated( ISession session ) throws Exception 
        {
            onSessionCreated( session );
        }
        
        @Override
        public void sessionOpened( ISession session ) throws Exception 
        {
            checkSession( session );
            session.removeAttribute( SessionAttributeKeys.PENDING_OPEN_KEY );
            onSessionOpened( session );
        }

        @Override
        public void sessionClosed(ISession session) throws Exception {
            checkSession(session);
            onSessionClosed(session);
        }

        /**
         * Makes three independent checks. A cancelled secure session is closed on BOTH_IDLE, after
         * removing an SSL filter whose SSL never started. WRITER_IDLE sends the next request when
         * canSend allows. READER_IDLE enforces the stored read deadline.
         */
        @Override
        public void sessionIdle(ISession session, IdleStatus status) throws Exception {
            checkSession(session);
            
            synchronized( lock )
            {
                SslFilter filter = (SslFilter) session.getFilterChain().get( SSL_FILTER_NAME );
                if( null != filter && getConnectionState() == ConnectionState.CANCELLING && status == IdleStatus.BOTH_IDLE)
                {
                    if( false == filter.isSslStarted(session) )
                        session.getFilterChain().removeIfExist( SSL_FILTER_NAME );
                    session.close();
                }
            }
            
            if (status == IdleStatus.WRITER_IDLE && canSend( traceIdle ))
            {
                sendRequest(session);
            }
            
            if ( status == IdleStatus.READER_IDLE )
            {             
                Object tmeout = session.getAttribute( IDLE_ATTR_NAME );
                if( tmeout != null )
                {
                	int deadline = (int)tmeout;
                    // Each reader-idle event counts as 1000 ms, matching the 1000 passed to
                    // setIdleTime in setupReadTimeout. With a deadline of 5000, the sixth event
                    // gives 6000 > 5000 and throws SocketTimeoutException.
                    int cnt = session.getIdleCount(IdleStatus.READER_IDLE) * 1000;
                    if( cnt > deadline )
                    {  
                    	throw new SocketTimeoutException( "Read timeout: " + deadline + " ms" );
                    }      
                }
            }
        }

        @Override
        public void exceptionCaught(ISession session, Throwable ex) throws Exception {
            onException(session, ex);
        }
        
        /**
         * Packets go to onPacket. SSL messages are accepted only with secure HTTP client
         * properties: SESSION_SECURED checks the certificate against the sessionConnProp host and
         * then sends the first request. A mismatch throws SSLException naming the certificate's
         * CN, and an SSL message on unsecured properties also throws.
         */
        @Override
        public void messageReceived(ISession session, Object obj ) throws Exception 
        {            
            updateSession( session );
            if( obj instanceof IPacketIn )
            {
                onPacket( session, (IPacketIn)obj );
            }
            else if( obj instanceof SslFilter.SslMessage )
            {
                if( connectionProperties instanceof PropertiesConnectionSecureHttpClient )
                {
                    if( obj == SslFilter.SESSION_SECURED )
                    {
                        String expectedHost = sessionConnProp.getHostName();
                        if ( false == ((PropertiesConnectionSecureHttpClient)connectionProperties).getVerifier()
                                .verify(expectedHost, SslFilter.getSslSession(session)) )
                        {
                            requestQueue.onSending();
                            //get the certificate and the proper error message 
                            String cn = getCommonName( SslFilter.getSslSession(session));
                            throw new SSLException("HTTPS hostname "+ cn+" wrong: "
                                    + " should be <"+expectedHost+">");
                        }
                        requestQueue.getRequest().markStartTime();
                        sendRequest( session );            
                    }
                }
                else
                {
                    throw new SSLException( "Trying to connect to secure socket while connection properties was unsecured" );
                }
            }
            else
            {
                CommLogger.getLogger().traceWarn( "HTTPCln", "received unknown message:"+obj );
            }
        }
        
        /**
         * Takes the first peer certificate and, if it is X.509, returns the text after the first
         * "CN=" up to the next comma or the end of the subject DN. For example, "CN=server1,
         * O=Unit" gives "server1". The search ignores case, so "cn=" also matches. Unverified
         * peers and non-X.509 certificates give "Unknown", and a DN without a CN leaves the result
         * empty.
         */
        private final String getCommonName( SSLSession session )
        {
        	int index;
        	String cn="";
        	try 
        	{
        		final Certificate[] certs = session.getPeerCertificates();
        		if (certs[0] instanceof X509Certificate)
        		{
        			final X509Certificate x509 = (X509Certificate) certs[0];
        			final String dn = x509.getSubjectDN().getName();
        			if (null != dn)
        			{
        				final int i = dn.toUpperCase().indexOf("CN=");
        				if (-1 != i)
        				{
        					index = dn.indexOf(",", i);
        					if (-1 != index)
        					{
        						cn = dn.substring(i + 3, index);
        					}
        					else
        					{
        						cn = dn.substring(i + 3);
        					}
        				}
        			}
        		}
        		else
        			throw new SSLPeerUnverifiedException("");
        	}
        	catch ( SSLPeerUnverifiedException e)
        	{
        		cn = "Unknown";
        	}      	
        	
        	return (cn);
        }
        /**
         * Runs once the whole request, including any body, has been written. It marks the request
         * sent if still SENDING_REQUEST, limits traffic to reads, stores the request's remaining
         * time as the deadline, and starts reader-idle events every 1000 ms, which sessionIdle
         * compares with that deadline.
         */
        private void setupReadTimeout( HttpRequest req ) throws SocketTimeoutException
        {
            if( getConnectionState() == ConnectionState.SENDING_REQUEST )
            {                           
                requestQueue.onRequestSent();
            }                
             session.setTrafficMask( TrafficMask.READ );                
            int deadLine = req.getRemainingTime();
            session.setAttribute( IDLE_ATTR_NAME, deadLine );  
            session.setIdleTime( IdleStatus.READER_IDLE, 1000 );
        }
        /**
         * After the head is written, a request with a body starts the chunk chain, and one without
         * a body starts the read timeout. Every sent chunk with a buffer causes the next chunk to
         * be written. A chunk with a null buffer marks the end of the body and starts the read
         * timeout. A NullPointerException from creating the first chunk closes the session before
         * being rethrown.
         */
        @Override
        public void messageSent( ISession session, Object message) throws Exception 
        {     
            updateSession( session );
        
            if( message instanceof HttpRequest )
            {                
                // initiate the request body 
                HttpRequest req = (HttpRequest) message;
                if(req.getContentOut() != null )
                {
                    HttpContentOutChunk chunk = null;
                    try 
                    {
                        chunk = HttpContentOutChunk.create(req);
                    } 
                    catch (NullPointerException ex) 
                    {                        
                        session.close();
                        throw ex;
                    }

                    session.write( chunk  );
                }
                else
                {
                   setupReadTimeout( req );
                }
            }
            else if( message instanceof HttpContentOutChunk )
            {
                HttpContentOutChunk chunk = (HttpContentOutChunk)message;                
                if( chunk.getBuffer() == null )
                {
                    setupReadTimeout( chunk.getResponse() );
                }
                else
                {
                    session.write( HttpContentOutChunk.createNext( chunk ) );                
                }
            }            
        }
    }
    
    /**
     * checkStateChange never throws for an enum value, so the new state is always assigned; an
     * invalid change only produces a warning when info logging is on.
     */
    private void setState(ConnectionState state) throws IllegalStateException 
    {
         synchronized( lock )
         {
             checkStateChange(state);
             connectionState = state;
         }
    }
    
    /**
     * The state is read before taking the lock, since getConnectionState locks on its own. A
     * different session replaces the recorded one. The replacement is logged only outside
     * CONNECTING and SENDING_REQUEST, as a warning if the old session is still connected and as
     * info otherwise.
     */
    private void updateSession( ISession session )
    {        
        ConnectionState state = getConnectionState();         
        synchronized( lock )
        {
            if (this.session != session) 
            {                 
                if( this.session != null && state != ConnectionState.CONNECTING 
                        && state != ConnectionState.SENDING_REQUEST)
                {            
                    if( this.session.isConnected() )
                    {
                        CommLogger.getLogger().traceWarn( "HTTPCln", "Overriding live session old="+this.session + " new="+session+ " "+this,true );
                    }
                    else
                    {
                        CommLogger.getLogger().traceInfo( "HTTPCln", "Override session old="+this.session + " new="+session+" "+this );
                    }
                }
                this.session = session;
            }
        }
    }

    public final ConnectionState getConnectionState() 
    {
        synchronized( lock )
        {
            return connectionState;
        }
    }
    
    /**
     * Judges a transition from the current state. For example, CONNECTED to SENDING_REQUEST is
     * valid, while CONNECTING to SENDING_REQUEST is not. CANCELLING is valid from any state, and
     * INIT is never valid as a target. The result affects only logging.
     */
    private void checkStateChange(ConnectionState neww) throws IllegalStateException 
    {        
        boolean isValid = false;
        switch (neww) {
            case RECONNECT:
                 isValid = ( connectionState == ConnectionState.RECEIVED_RESPONSE_COMPLETE 
                        || connectionState == ConnectionState.CANCELLING);
                break;
            case RECEIVED_HEADERS:
                isValid = connectionState == ConnectionState.SENDING_REQUEST;
                break;
            case RECEIVED_CONTENT_PART:
            case RECEIVED_RESPONSE_COMPLETE :
                isValid = ( (connectionState == ConnectionState.RECEIVED_HEADERS)
                        || (connectionState == ConnectionState.RECEIVED_CONTENT_PART));
                break;
            case SENDING_REQUEST :
                isValid = connectionState == ConnectionState.CONNECTED || connectionState == ConnectionState.RECEIVED_RESPONSE_COMPLETE;
                break;
            case EXCEPTION:
                isValid = connectionState != ConnectionState.DISCONNECTED;
                break;
            case CANCELLING:
                isValid = true;
                break;
            case DISCONNECTING:
                isValid = connectionState != ConnectionState.DISCONNECTED;
                break;
            case INIT:
                break;
            case CONNECTING:
                isValid = connectionState == ConnectionState.INIT || connectionState == ConnectionState.DISCONNECTED;
                break;
            case CONNECTED:
                isValid = ( connectionState == ConnectionState.CONNECTING);
                break;
            case DISCONNECTED:
                isValid = connectionState != ConnectionState.INIT;
                break;
            default:
                throw new IllegalArgumentException( "Invalid state " + neww );
        }
        if( logInfoEnabled )
        {
            if( isValid)
            {
                CommLogger.getLogger().traceInfo( "HTTPCln", describeWithState( "Changing state from " + connectionState + " to " + neww) );
            }
            else
            {
                CommLogger.getLogger().traceWarn( "HTTPCln", "Invalid state change " + connectionState + " -> " + neww,true );
            }
        }
    }
    
    /**
     * Builds "[clientId/requestId]: msg", where the request id appears only when the queue has
     * requests. The long form adds the state, the queue description and, under the lock, the
     * session description, as in "[7/3]: Receive done State=...".
     */
    private final String describe( String msg, boolean longDesc )
    {
        StringBuilder sb = new StringBuilder( 256 );
        sb.append('[').append(clientId);
        if( requestQueue.hasRequests() ) 
            sb.append('/').append( requestQueue.getRequest().getId());
        sb.append( "]" );
        if( null != msg )
        {
            sb.append(": ").append(msg);
        }
        if( longDesc )
        {
            sb.append(" State=").append( getConnectionState() );
            sb.append( requestQueue.describeQueue(" Queue" ) ).append(' ');
            synchronized( lock )
            {
                if( null != session )
                {     
                    sb.append(SessionDescriber.describe(session));
                }
            }
        }
        return sb.toString();
    }
    
    /**
     * The long form is used whenever info logging or illegal-close tracing is enabled.
     */
    private final String describeWithState( String msg )
    {
        return describe( msg, logInfoEnabled || traceIllegalClose);
    }
    
    /**
     * Always the long form with no message.
     */
    @Override
    protected String describe()
    {
        return describe( null, true);
    }
    
    @Override
    public String toString() 
    {
        return describeWithState( null );
    }
    
    /**
     * Listens on the connect future. A successful connect leaves failure null. A failed one
     * records the cause for onSessionClosed, drains the queue, sets DISCONNECTED under the lock,
     * and reports the error to each drained listener after releasing it.
     */
    private class ConnectMonitor  implements IoFutureListener 
    {
        Throwable failure = null;

        Throwable getFailure( ) 
        {
            return failure;
        }
        private void onFailure( Throwable ex )
        {
            failure = ex;
            if( logInfoEnabled ) CommLogger.getLogger().traceWarn( "HTTPCln", "Error in connection monitor="+ ex.getMessage() );                
            
            List<IHttpResponseListener> respListen = null;
            synchronized( lock )
            {
                respListen = requestQueue.drainAll();
                setState( ConnectionState.DISCONNECTED );
            }
            for( IHttpResponseListener listen: respListen ) 
                listen.error( ex );            
        }
        @Override
        public void operationComplete( IFuture future ) 
        {
            try
            {
                // The result is discarded; the call only makes a failed connect surface as an
                // exception, and a RuntimeIOException is unwrapped to its cause.
                future.getSession(); 
            }
            catch( RuntimeIOException e )
            {
                onFailure( e.getCause() );          
            }
            catch( Throwable ex )
            {
                onFailure( ex );
            }
        }
    }
}

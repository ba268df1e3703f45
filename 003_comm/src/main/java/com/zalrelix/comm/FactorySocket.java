/*
 * Opens a client socket to the destination held in a connection-properties object. It connects
 * directly, through a SOCKS proxy, or through an HTTP proxy by sending a CONNECT request, and then
 * wraps the socket in TLS when the properties are secure. For an HTTP proxy, connectThroughProxy
 * answers a 407 in one of two ways: it retries on a fresh socket with a Basic or Digest header, or
 * it hands off to connectThroughNtlmProxy, which runs both NTLM rounds on one socket. All paths
 * share the default timeout read once at class load, and each failure path closes the socket it
 * opened before rethrowing.
 */
package com.zalrelix.comm;

import com.zalrelix.comm.handler.ProxyFailureException;
import com.zalrelix.comm.handler.negotiate.ProxyHandshakeException;
import com.zalrelix.comm.http.HttpStreamUtil;
import com.zalrelix.comm.http.auth.AuthChallengeParser;
import com.zalrelix.comm.http.auth.AuthScheme;
import com.zalrelix.comm.http.auth.BasicScheme;
import com.zalrelix.comm.http.auth.DigestScheme;
import com.zalrelix.comm.http.auth.HttpAuthenticationException;
import com.zalrelix.comm.http.auth.NtlmScheme;
import com.zalrelix.comm.util.CommLogger;
import com.zalrelix.commonutil.dev.ILogger;
import com.zalrelix.commonutil.io.stream.StreamUtil;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The central part to create socket object to make a connections
 */
public class FactorySocket {
	private static final ILogger logger = CommLogger.getLogger();
	private static final String logTag ="FactSoc";
	/**
	 * This is evaluated once at class load, and the connect traces follow this value, not later
	 * changes to the info level.
	 */
	private static final boolean debugEnabled = logger.canLogInfo(logTag);
	private static final String lineTerminator = "\r\n";
	private static  int defaultConnectTimeout;	
	static{
		int tmp = logger.getTag("ConnectTimeoutBio", 60000);
		if(tmp >= 0){
			defaultConnectTimeout = tmp;
			if(debugEnabled)
				logger.traceInfo(logTag,"Default BIO timeout: " + tmp);
		}else{
			// A negative configured value is replaced by 60000 ms with a warning, so
			// defaultConnectTimeout is never negative.
			logger.traceWarn(logTag, "Invalid timeout property " +tmp);
			defaultConnectTimeout = 60000;
		}
	}
	/**
	 * The raw route (tunnel, SOCKS or direct) is built first and TLS is layered on top of it. TLS
	 * is therefore negotiated with the destination through that route, not with the proxy. A null
	 * argument throws NullPointerException, and any IOException closes the socket opened so far
	 * and is rethrown unchanged.
	 */
	public static Socket connect(IPropertiesConnection pc)throws IOException{
		if(null == pc)throw new NullPointerException("PropertiesConnection");
		if(debugEnabled)
			log("-> Connect to " + pc);
		ProxyEx prx = pc.getProxy();
		Socket sock = null;
		try
		{
			// Only an HTTP proxy needs the CONNECT tunnel. The null last argument means the first
			// request carries no Proxy-Authorization header.
			if(prx != null && prx.isHttp()){
			//connect to proxy server method
				sock = connectThroughProxy(pc.getHostName(), pc.getPort(), 
						new InetSocketAddress(prx.getHostProxy(), prx.getPortProxy()), pc.getTimeOutMs(), 
						prx.getAuth(), prx.getHostNtlm(), prx.getDomainNtlm(),null);	
			}else{
				//crate socket for proxy socks or without proxy 
				sock = prx != null && prx.isSocks() ? new ProxySocket(prx): new Socket();				
				// A ProxySocket built from the proxy settings, or a plain Socket, is connected to
				// the destination address. A negative timeout becomes the default.
				sock.connect(new InetSocketAddress(pc.getHostName(), pc.getPort()), 
						getValidConnectTimeout(pc.getTimeOutMs()));
			}
			
			// The connected socket is replaced by a TLS socket layered over it. Because autoClose
			// is true, closing the TLS socket also closes the one underneath, so the single close
			// in the catch covers both.
			if(pc instanceof IPropertiesConnectionSecure){
				//replaces socket, using SSL context
				SSLSocketFactory sslsf = ((IPropertiesConnectionSecure)pc).getSLLContext().getSocketFactory();
				sock = sslsf.createSocket(sock, pc.getHostName(), pc.getPort(), true);
				SSLParameters sslParams = ((SSLSocket) sock).getSSLParameters();
				sslParams.setEndpointIdentificationAlgorithm("HTTPS");
				((SSLSocket) sock).setSSLParameters(sslParams);
				// Every cipher suite the factory enables by default is switched on. The protocol
				// list below limits sessions to TLS 1.3 or 1.2, and setting endpoint
				// identification to HTTPS checks the certificate against the host name given to
				// createSocket.
				String[] enabledSuits = sslsf.getDefaultCipherSuites();
				((SSLSocket) sock).setEnabledCipherSuites(enabledSuits);
				String[] enabledProtocols = { "TLSv1.3", "TLSv1.2" };
				((SSLSocket) sock).setEnabledProtocols(enabledProtocols);
				if(debugEnabled){
					log("<- Connect using to " + pc);
				}
			}
			
			if(debugEnabled)
				log("<- Connect success to " + pc);
			return sock;
		}catch(IOException e){
			if(debugEnabled)
				log("Connect failed "+e.getMessage()+" to:\n\t"+ pc);
			StreamUtil.close(sock);
			throw e;
		}
	}
	
/**
 * Connects using the given connection parameters
 */
	public static Socket connect(String host, int port,
			int connectTimeout, Proxy proxy, PasswordAuthentication prxCred, String hostNtlm,
			String domainNtlm, boolean isSecure, boolean allowInsecure)
	throws IOException, GeneralSecurityException{
		return connect(createPropertiesConnection(host, port, connectTimeout,
				proxy, prxCred, hostNtlm, domainNtlm, isSecure, allowInsecure));
	}		

	/**
	 * Create IPropertiesConnection object using input parameters
	 */
			public static IPropertiesConnection createPropertiesConnection(String host, int port,
					int connectTimeout, Proxy proxy, PasswordAuthentication prxCred, String hostNtlm,
					String domainNtlm, boolean isSecure, boolean allowInsecure)
			throws IOException, GeneralSecurityException{
				IPropertiesConnection pc;
				ProxyEx prx = null;
				// NO_PROXY and a DIRECT proxy leave prx null, which gives a direct connection.
				// HTTP maps to the HTTP type and the remaining SOCKS type maps to SOCKS, with the
				// address cast to InetSocketAddress to read host and port.
				if(proxy != null && !Proxy.NO_PROXY.equals(proxy) && proxy.type() != Proxy.Type.DIRECT )
					prx = new ProxyEx(
							proxy.type() == Proxy.Type.HTTP ? ProxyEx.Type.HTTP : ProxyEx.Type.SOCKS,
							((InetSocketAddress)proxy.address()).getHostName(),
							((InetSocketAddress)proxy.address()).getPort(),
							prxCred,
							hostNtlm,
							domainNtlm
						);
				// With allowInsecure, the TLS context gets no key or trust managers, so the
				// platform defaults apply. Otherwise it is built from the JKS file user.keys using
				// the SunX509 algorithm and a password from the UserKeysPassword tag.
				if(isSecure)
					if(allowInsecure)
						pc = new PropertiesConnectionSecure(host, port, connectTimeout, prx, "TLS");
					else
						pc = new PropertiesConnectionSecure(host, port, connectTimeout, prx,"user.keys", "JKS", "SunX509", null,
								logger.getTag("UserKeysPassword", "KEYSTORE_PASSWORD").toCharArray(), "TLS");
				else
					pc = new PropertiesConnection(host, port, connectTimeout, prx);			
			return pc;
		}

	
	/**
	 * Sends the HTTP CONNECT request over the given socket
	 * @param sock
	 * @param destHost
	 * @param destPort
	 * @param authza
	 * @throws IOException
	 */
	private static void sendConnectRequest(Socket sock, String destHost, int destPort, String authza)
	throws IOException{
		// The writer uses the default charset and is only flushed, never closed, because closing
		// it would close the socket's output stream and so the socket.
		PrintWriter pw = new PrintWriter(new OutputStreamWriter(sock.getOutputStream()));
		// For example, destHost example.org, port 443 and an empty authza give "CONNECT
		// example.org:443 HTTP/1.1" and four headers, each ending in CRLF. A blank line then ends
		// the header block, and Proxy-Authorization is added only for a non-empty authza.
		String connectRQ = "CONNECT " + destHost + ":" + destPort + " HTTP/1.1" + lineTerminator +
				"User-Agent: Messenger" + lineTerminator +
				"Host: " + destHost + lineTerminator +
				"Content-Length: 0"+ lineTerminator +
				"Proxy-Connection: " + "Keep-Alive" + lineTerminator +
				((null != authza && authza.length() > 0) ? "Proxy-Authorization: " + authza + "\r\n" : "" ) +
				 lineTerminator;
		if(debugEnabled)
			log("sendHTTPConnect:\n" + ((null != authza && authza.length() > 0) ? connectRQ.replace(authza, "***") : connectRQ));
		pw.print(connectRQ);
		pw.flush();
	}
	
	/**
	 * Opens a new socket to the proxy, sends CONNECT and reads the status line. On 200, the rest
	 * of the headers are consumed, so the returned stream starts at the destination's data. On
	 * 407, the request fails if it already carried credentials, which ends the recursion;
	 * otherwise the first challenge's scheme, matched case-insensitively, picks the next step. Any
	 * other status throws ProxyFailureException.
	 */
	private static Socket connectThroughProxy(String destHost, int destPort, 
				SocketAddress proxyAddr, int connectTimeout, PasswordAuthentication auth, 
				String hostNtlm, String domainNtlm, String authzHeaderVal)
	throws IOException {
		Socket sock = null;
		try{
			sock = new Socket();
			sock.connect(proxyAddr, getValidConnectTimeout(connectTimeout));			
			sendConnectRequest(sock,destHost,destPort,authzHeaderVal);
			if(debugEnabled)
				log("Received:\n");
			int status = HttpStreamUtil.parseStatusCode(HttpStreamUtil.readLine(sock.getInputStream(), "US-ASCII"));
			if(HttpURLConnection.HTTP_PROXY_AUTH == status){
				if(null != authzHeaderVal)	throw new ProxyHandshakeException("Unable to authenticate");
				String[] authChallenge = HttpStreamUtil.readProxyAuthenticate(sock.getInputStream());
				String rawScheme = AuthChallengeParser.extractScheme(authChallenge[0]);
				AuthScheme scheme = null;	
				if(rawScheme.equalsIgnoreCase("basic"))
					scheme = new BasicScheme(authChallenge[0], auth);
				else if(rawScheme.equalsIgnoreCase("digest"))
					scheme = new DigestScheme(authChallenge[0], auth);
				else if(rawScheme.equalsIgnoreCase("ntlm"))
					{
						if(debugEnabled)
							log("Status 407. Closing connection.");						
						sock.close();
						return connectThroughNtlmProxy(destHost,destPort, proxyAddr, connectTimeout, authChallenge[0], auth, hostNtlm, domainNtlm);				
					}else 
						throw new ProxyFailureException("Unsuported http authentication method");
				if(debugEnabled)
					log("Status 407. Closing connection.");						
				// For Basic and Digest, the 407 connection is dropped and the header built for
				// method CONNECT and URI "/" is sent by a recursive call on a new connection.
				sock.close();			
				authzHeaderVal = scheme.authenticate("CONNECT", "/");			
				return connectThroughProxy(destHost,destPort, proxyAddr, connectTimeout, auth, hostNtlm, domainNtlm, authzHeaderVal);	//got 407 create new connection	
			} else if( HttpURLConnection.HTTP_OK == status ){
				HttpStreamUtil.readHeaders(sock.getInputStream());
				return sock; //OK			
			}else{
				throw new ProxyFailureException("Invalid status code");
			}
		}catch(HttpAuthenticationException e){
			StreamUtil.close(sock);
			throw new ProxyHandshakeException("Proxy  authentication failed", e);
		}catch(IOException e){
			StreamUtil.close(sock);
			throw e;
		}
	}

	/**
	 * NTLM authenticates a single connection, so the exchange stays on one socket. The first
	 * CONNECT carries the opening message, the proxy must answer 407 with a challenge that
	 * processChallenge absorbs, and the second CONNECT must be answered with 200. Any other status
	 * throws ProxyHandshakeException, and every catch closes the socket first.
	 */
	private static Socket connectThroughNtlmProxy(String destHost, int destPort, 
			SocketAddress proxyAddr, int connectTimeout, String ntlmRQ, PasswordAuthentication auth, 
			String hostNtlm, String domainNtlm)
	throws IOException{
		NtlmScheme ntlm = new NtlmScheme(ntlmRQ, auth);
		Socket sock = new Socket();
		try{
			sock.connect(proxyAddr, getValidConnectTimeout(connectTimeout));			
			sendConnectRequest(sock,destHost,destPort, ntlm.authenticate(hostNtlm, domainNtlm));
			if(debugEnabled)
				log("Received:\n");
			int status = HttpStreamUtil.parseStatusCode(HttpStreamUtil.readLine(sock.getInputStream(), "US-ASCII"));
			if(HttpURLConnection.HTTP_PROXY_AUTH != status) throw new ProxyHandshakeException("Invalid response from server");
			String ntlmRS = HttpStreamUtil.readProxyAuthenticate(sock.getInputStream())[0];
			// The rest of the 407 response is passed to drain before the connection is reused, so
			// the next status line read belongs to the reply to the second request.
			HttpStreamUtil.drain(sock.getInputStream());
			ntlm.processChallenge(ntlmRS);
			sendConnectRequest(sock,destHost,destPort, ntlm.authenticate(hostNtlm, domainNtlm));
			if(debugEnabled)
				log("Received:\n");			
			status = HttpStreamUtil.parseStatusCode(HttpStreamUtil.readLine(sock.getInputStream(), "US-ASCII"));
			if(HttpURLConnection.HTTP_OK != status) throw new ProxyHandshakeException("Unable to authenticate");
			HttpStreamUtil.readHeaders(sock.getInputStream());
			return sock;
		}catch(ProxyHandshakeException e){
			sock.close();
			throw e;				
		}catch(HttpAuthenticationException e){
			sock.close();
			throw new ProxyHandshakeException("Proxy NTLM authentication failed", e);				
		}catch(IOException e){
			sock.close();
			throw e;
		}
	}

	private static void log(String e){
		if(debugEnabled)
			logger.traceInfo(logTag, e);
	}
	
	//protect from bad timeouts
	final static int getValidConnectTimeout(int conTimeout){
		// Only negative values are replaced. For example, -1, which PropertiesConnection stores
		// when no timeout is given, becomes defaultConnectTimeout. A value of 0 passes through,
		// and Socket.connect treats it as no timeout.
		return (conTimeout < 0) ? defaultConnectTimeout:conTimeout;
	}
}

/*
 * Drives an HTTP CONNECT handshake with a proxy over a session. When negotiation is needed, start
 * installs an HTTP codec in the filter chain, builds a CONNECT request for the target host and
 * port, and records it in session attributes. handle then routes decoded inbound packets to
 * handleResponse. A 407 reply passes the Proxy-Authenticate challenge to the authenticator, which
 * either yields another CONNECT with new credentials or sets eNeedReconnect; a 200 reply removes
 * the codec and the in-progress marker. Callers follow progress through the state field via
 * getState.
 */
package com.zalrelix.comm.handler.negotiate.socks;

import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.comm.IPropertiesConnectionSecure;
import com.zalrelix.comm.common.ByteBuffer;
import com.zalrelix.comm.common.ISession;
import com.zalrelix.comm.filter.httpcodec.HttpProtocolCodec;
import com.zalrelix.comm.handler.ProxyHttpResponseException;
import com.zalrelix.comm.handler.negotiate.ProxyHandshakeException;
import com.zalrelix.comm.http.FactoryHttp;
import com.zalrelix.comm.http.HttpRequest;
import com.zalrelix.comm.http.HttpResponse;
import com.zalrelix.comm.http.HttpTransactionContext;
import com.zalrelix.comm.http.PropertiesConnectionHttpClient;
import com.zalrelix.comm.http.PropertiesConnectionSecureHttpClient;
import com.zalrelix.comm.http.auth.HttpAuthenticationException;
import com.zalrelix.comm.http.auth.HttpAuthenticator;
import com.zalrelix.comm.http.content.HttpPacketIn;
import com.zalrelix.comm.http.content.HttpRequestPacketIn;
import com.zalrelix.comm.util.CommLogger;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;

public class HttpProxyHandler implements ProxyNegotiate {

	/**
	 * Name under which start adds the codec and a 200 reply removes it; both must use the same
	 * name for the removal to find the filter.
	 */
	private static final String protocolFilterName = "com.zalrelix.comm.handler.proxy.support.ProxyNegotiateHttp.protocolFilterHttpProxy";

	/**
	 * Fixed at class load: true when the logger's "TypeHttpClientDef" tag, defaulting to
	 * TYPE_NIO_2, equals TYPE_NIO_2; it selects what sendConnect stores as the current request.
	 */
	private static final boolean useRequestHolder = FactoryHttp.TYPE_NIO_2 == CommLogger.getLogger().getTag(
			"TypeHttpClientDef", FactoryHttp.TYPE_NIO_2);
	final IPropertiesConnection connection;
	private State  state ;
	/**
	 * False only for a non-secure HTTP client connection; in that case start skips the CONNECT
	 * exchange and authenticator is null.
	 */
	private  	boolean negotiating =true;
	private final boolean			httpClient;
	private final HttpAuthenticator 		authenticator;

	private static final boolean			infoLogEnabled			= CommLogger.getLogger().canLogInfo(
			"HttpProxyHandler");

	public HttpProxyHandler(IPropertiesConnection connection) {
		super();
		this.connection = connection;
		state = State.eUnknown;
		if (connection instanceof PropertiesConnectionSecureHttpClient
				|| connection instanceof PropertiesConnectionHttpClient) {
			httpClient = true;
		}
		else{
			httpClient=false;
		}
		
		// Example: a non-secure PropertiesConnectionHttpClient gives httpClient true and is not
		// secure, so no negotiation. Any secure connection, or any non-HTTP-client connection,
		// needs a CONNECT and gets an authenticator built from the proxy's NTLM domain, NTLM host
		// and auth settings.
		if ((connection instanceof IPropertiesConnectionSecure) || !httpClient) {
			negotiating =true;
			authenticator = new HttpAuthenticator(
					connection.getProxy().getDomainNtlm(),
							connection.getProxy().getHostNtlm(),
							connection.getProxy().getAuth());
		}
		else{
			negotiating=false;
			authenticator=null;
		}
		 
	}

	/**
	 * Returns true even when negotiating is false; start itself decides whether a CONNECT is
	 * built.
	 */
	public boolean requiresNegotiation() {	
		return true;
	}

	public static void logTrace(String str) {
		if (infoLogEnabled)
			CommLogger.getLogger().traceInfo("HttpProxyHandler", str);

	}
	public Object start(ISession session) throws IOException {
		Object req;
		if(negotiating){
			// First,add the codec to session filter chain
			if (!session.getFilterChain().contains(HttpProtocolCodec.thisClass)) {
				session.getFilterChain().addLast(protocolFilterName, new HttpProtocolCodec());
			}
  
			// The first CONNECT carries whatever the authenticator offers before any challenge; a
			// null value leaves out Proxy-Authorization.
			req = sendConnect(session, authenticator.getAuthorization());  
			state=State.eStillNegotiate;
			logTrace("onBeginNegotiate");		
		}
		else{
			// no proxy negotiation required
			req = null;
			state=State.eDone;
		}
		return req;
	}

	private Object handleResponse(ISession session, HttpRequestPacketIn packet) throws IOException {
		HttpResponse resp; 
		Object req ;
		resp = (HttpResponse) packet.getMessage();
		 
		switch (resp.getStatusCode()) {
		case 407: {

			// The challenge is answered only when the packet is empty, and authentication failures
			// become ProxyHandshakeException. The body is skipped in both branches.
			if (packet.isEmpty()) {
				try {
					req = handleChallenge(session, resp);
				} catch (HttpAuthenticationException e) {
					throw new ProxyHandshakeException("Proxy authentication failed", e);
				}
			} 
			else{
				req = null;
			}
			skipBody(packet);
			break;
		}
		case 200: {
			if(negotiating){
				// Negotiation done
				// Remove protocol codec
				session.getFilterChain().remove(protocolFilterName);
				  // Removing the marker pairs with sendConnect, which sets it for every CONNECT
				  // sent.
				  session.removeAttribute("PROXY_CONNECT_IN_PROGRESS");
				state=State.eNegotiateFinish; 
				skipBody(packet);
			}
			req = null;
			break;
		}
		default: {
			// Any other status is ignored when not negotiating. Otherwise the body is skipped, and
			// if the packet is empty the session is closed, waiting up to 1000 ms, before the
			// status code and message are thrown.
			if(negotiating){
				skipBody(packet);
				if (packet.isEmpty()) { 
					session.close().join(1000L);  
					throw new ProxyHttpResponseException(	"Proxy connection failed: " + resp.getStatusCode() + " ( "
							+ resp.getStatusMessage() + " )", resp.getStatusCode(), resp.getStatusMessage());
				}
			}
			req = null;
			break;
		} // end default
		} // end switch
		return req;
	}

	/**
	 * An HttpResponse returns null and leaves the state as it is, while an unrecognised message
	 * sets eDone. start only returns its CONNECT, but a follow-up CONNECT from a challenge is
	 * written here.
	 */
	public Object handle(ISession session, Object message) throws IOException {
		Object ret ;
		if (message instanceof HttpResponse) {
			 ret=null;
		} else if (message instanceof HttpRequestPacketIn) {
			ret = handleResponse(session, (HttpRequestPacketIn) message);
		} else {
			ret=null;
			state=State.eDone;
		}

		if (ret instanceof HttpRequest) {
			session.write(ret);
		}
		return ret;
	}

	/**
	 * Consumes the body by advancing the buffer by the packet offset. With info logging on, the
	 * bytes are first logged from a duplicate, decoded with the default charset; decoding errors
	 * are ignored.
	 */
	private final void skipBody(HttpPacketIn packet) {

		if (infoLogEnabled) {
			CommLogger.getLogger().traceInfo("HttpProxyHandler", "Skip bytes");
			if (packet.getOffset() > 0) {
				ByteBuffer skipped = packet.getBuffer().duplicate();
				try {
					CommLogger.getLogger().traceInfo(
							"HttpProxyHandler",	skipped.getString(Charset.defaultCharset().newDecoder()));
				} catch (CharacterCodingException e) {
				}

			}

		}
		if (packet.getBuffer() != null) {
			packet.getBuffer().skip(packet.getOffset());
		}

	}

	private Object handleChallenge(ISession session, HttpResponse response) throws IOException {
		String challengeString = response.getHeader("Proxy-Authenticate");
		URL url = response.getUrl();
		// Example: host h with port 8080 gives "h:8080". URL.getPort returns -1 when the URL has
		// no explicit port.
		String path = url.getHost() + ":" + url.getPort();
		authenticator.handleChallenge(challengeString, path, response.getRequest().getMethod());
		// Another round returns a new CONNECT with the updated authorization. Otherwise the state
		// becomes eNeedReconnect and nothing is sent.
		if (authenticator.needsContinue()) {
			state = State.eStillNegotiate;
			if (negotiating)
				return sendConnect(session, authenticator.getAuthorization());
			else
				throw new IllegalStateException("Illegal proxy authentication state");
		} else {
			state = State.eNeedReconnect;
			return null;
		}
	}

	public State getState() {
	 return state; 
	}

	private Object sendConnect(ISession session, String authenticationHeader) throws IOException {
		// Uses the target's host and port with an empty path, so the request targets the
		// destination rather than the proxy.
		URL url = new URL("http", connection.getHostName(), connection.getPort(),""); 
		HttpRequest req = new HttpRequest(url);
		req.setMethod("CONNECT");
		req.setHeader("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.5)");
		req.setHeader("Host", connection.getHostName());
		req.setHeader("Content-Length", "0");
		req.setHeader("Proxy-Connection", "keep-alive");
		if (null != authenticationHeader) {
			req.setHeader("Proxy-Authorization", authenticationHeader);
		}
		// With the NIO_2 default client type a wrapper that can also produce a response is stored,
		// as HttpResponseDecoder expects for the same setting.
		if (useRequestHolder) {
			session.setAttribute("CURRENT_REQUEST", new ConnectRequest(req));
		} else {
			session.setAttribute("CURRENT_REQUEST", req);
		}
		// The marker is removed when a 200 reply arrives during negotiation.
		session.setAttribute("PROXY_CONNECT_IN_PROGRESS");
		req.markStartTime();
		return req;
	}

	private static class ConnectRequest implements HttpTransactionContext {

		private final HttpRequest request;

		public ConnectRequest(HttpRequest request) {
			super();
			this.request = request;
		}

		public HttpRequest getRequest() {
			return request;
		}

		public HttpResponse getResponse() {
			// Builds a fresh HttpResponse on each call rather than caching one.
			return new HttpResponse(request);
		}
	}
	

}

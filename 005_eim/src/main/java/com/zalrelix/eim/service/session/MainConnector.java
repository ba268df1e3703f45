/*
 * Establishes the main messenger session, choosing between TCP and an HTTP-based session from the
 * connection's route and proxy. On the TCP path, each configured capacity URL is asked for a
 * server IP and a TCP connect is tried against it. If none succeeds, the configured host is used
 * instead. On the HTTP path, the session class is picked by protocol version. A successful
 * capacity lookup replaces the connection field, and later createMethod calls build their
 * transport from that replaced connection's proxy.
 */
package com.zalrelix.eim.service.session;

import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.comm.ProxyEx;
import com.zalrelix.comm.filter.codec.ProtocolCodecException;
import com.zalrelix.comm.handler.ProxyHttpResponseException;
import com.zalrelix.comm.http.FactoryHttp;
import com.zalrelix.comm.http.IHttpRequestClient;
import com.zalrelix.eim.DualRouteConnection;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.dev.EIMLogger.LogModule;
import com.zalrelix.eim.model.exception.EIMExceptionNet;
import com.zalrelix.eim.service.packet.ProtocolSession;

import java.io.IOException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * YIM Main connection establishment logic.
 *
 */
final class MainConnector {

	private static final EIMLogger logger = EIMLogger.getInstance();

	private static final boolean debug = AbstractSession.DEBUG_CONN;

	private static final boolean connectEnabled = true;

	private final static int METHOD_DIRECT = 1;

	private final static int METHOD_HTTP = 2;

	private final static int METHOD_SOCKS = 3;

	private final static int METHOD_DEFAULT = METHOD_DIRECT;

	private static final Pattern ipPattern =
		Pattern.compile("CS_IP_ADDRESS=(\\d{1,3}.\\d{1,3}.\\d{1,3}.\\d{1,3})",
		Pattern.UNICODE_CASE);

	/**
	 * Not final: connectViaCapacity swaps in the connection built from a fetched server IP once a
	 * session on it has connected.
	 */
	private IPropertiesConnection connection;

	private final ClientSettings properties;

	private final ProtocolSession factory;

	MainConnector(IPropertiesConnection propConnect, ClientSettings properties,
		ProtocolSession factory) {
		if(null == propConnect)
			throw new NullPointerException("propConnect");
		if(null == properties)
			throw new NullPointerException("properties");
		if(null == factory)
			throw new NullPointerException("factory");

		this.connection = propConnect;
		this.properties = properties;
		this.factory = factory;
	}

	final AbstractSession connect(final PictureCallback pictureCallback)
		throws EIMExceptionNet {

		// A dual-route connection decides the route itself. Otherwise HTTP is chosen only when a
		// proxy is present and it is an HTTP proxy.
		DualRouteConnection dualRoute = (connection instanceof DualRouteConnection) ?
			(DualRouteConnection) connection : null;
		ProxyEx proxy = connection.getProxy();
		boolean useHttp;

		if(null != dualRoute)
			useHttp = dualRoute.useHttp();
		else
			useHttp = null != proxy && proxy.isHttp();

		AbstractSession session = null;
		if(false == useHttp)
			session = connectViaCapacity(pictureCallback);
		else {
			// TCP through the proxy is attempted only for a dual-route connection in mode 0 with
			// the EIMYimProxyTryTunneling setting on.
			boolean tryTcpFirst = null != dualRoute &&
				0 == dualRoute.getMode() &&
				properties.parseBoolean("EIMYimProxyTryTunneling");

			// Try TCP tunneling through the proxy first
			if(true == tryTcpFirst) {
				int mode = dualRoute.getMode();

				// Try to connect with TCP
				dualRoute.setMode(1);
				try {
					session = connectViaCapacity(pictureCallback);
				} catch(EIMExceptionNet e) {
					if(debug)
						logger.traceWarnWithError(LogModule.YIM_CONN,
							"Main TCP connection failed", e);
					// Session remains null
				}

				dualRoute.setMode(mode);
			}

			// Reached when HTTP was chosen outright or when the tunneling attempt failed.
			if(null == session)
				session = connectHttp(pictureCallback);
		}

		// Both connect paths return only after the session's connect call has returned; a session
		// that still reports not connected is treated as an illegal state.
		if(false == session.isConnected())
			throw new IllegalStateException("Unexpected failed connect " + session);

		return session;
	}

	private final AbstractSession connectViaCapacity(final PictureCallback pictureCallback)
		throws EIMExceptionNet {

		// Capacity URLs are only tried for the configured main host
		if(true == properties.parseChar("EIMYimHostMain").
			equalsIgnoreCase(connection.getHostName())) {
			URL[] tcpCapacityUrls = properties.parseUrls("EIMYimUrlCapacityTcp");
			PropertiesConnection pcIncomplete = null;

			for(int i = 0; i < tcpCapacityUrls.length; ++i) {
				URL url = tcpCapacityUrls[i];
				// Reset for each URL, so the error log shows null when the IP fetch itself failed
				// rather than the previous URL's connection.
				pcIncomplete = null;

				try {
					// Get host(s) from capacity URL
					String serverHost = fetchCapacityIp(url, connection.getProxy());

					// Connect directly to the fetched IP
					pcIncomplete = new PropertiesConnection(serverHost, connection.getPort(),
						connection.getTimeOutMs(), connection.getProxy());
					AbstractSession session = connectTcp(pcIncomplete, pictureCallback);
					// The connection is adopted only after connectTcp succeeds, so a failed
					// attempt leaves the configured connection in place for the fallback.
					connection = pcIncomplete;
					return session;
				} catch(Exception e) {
					// When an HTTP proxy answers 403, the denial is logged and the loop is left,
					// skipping the remaining capacity URLs. Any other status, a non-HTTP proxy or
					// another cause falls through to the generic log and the next URL.
					bProxyDenied: if(e.getCause() instanceof ProxyHttpResponseException) {
						ProxyHttpResponseException cause = (ProxyHttpResponseException) e.getCause();
						ProxyEx proxyPresent = null;

						// Check whether HTTP proxy forbids TCP connection
						if(DualRouteConnection.isProxyHttp(proxyPresent = connection.getProxy())) {
							if(403 != cause.getStatusCode())
								break bProxyDenied;
							logger.traceErrFlagged(LogModule.YIM_CONN,
								"Proxy " + proxyPresent + " does not allow TCP connection: " +
								cause, false);
							break;
						}
					}

					logger.traceErrWithError(LogModule.YIM_CONN,
						"Cannot find host from capacity URL: " + url + " with pc:" +
						pcIncomplete, e);
				}
			}
		}

		// Connect to main host specified in configuration
		return connectTcp(connection, pictureCallback);
	}

	private final AbstractSession connectTcp(IPropertiesConnection connect,
		final PictureCallback pictureCallback) throws EIMExceptionNet {
		AbstractSession session = new SessionConnection(properties, connect,
			factory, pictureCallback);

		if(debug)
			logger.traceInfo(LogModule.YIM_CONN, "-> Main connection with TCP: " +
				connect);

		session.connect();

		if(debug)
			logger.traceInfo(LogModule.YIM_CONN, "<- Main connection with TCP");
		// The protocol type is set to 1 only after connect returns, so a failed TCP connect leaves
		// the factory's type untouched.
		factory.setProtocolType(1);

		return session;
	}

	private final AbstractSession connectHttp(final PictureCallback pictureCallback)
		throws EIMExceptionNet {
		// Only versions 7 and 9 are accepted; any other setting throws before any network work.
		final int version = properties.parseInt("EIMYimVersionProtoHttp");
		AbstractSession session = null;

		switch(version) {
		case 7:
			session = new HttpConnection(properties, connection, factory, pictureCallback);
			break;

		case 9:
			session = new HttpV9Connection(properties, connection, factory, pictureCallback);
			break;

		default:
			throw new IllegalStateException("Invalid HTTP protocol: " + version);
		}

		if(debug)
			logger.traceInfo(LogModule.YIM_CONN, "-> Main connection with HTTP: " +
				connection);

		session.connect();

		if(debug)
			logger.traceInfo(LogModule.YIM_CONN, "<- Main connection with HTTP");

		return session;
	}

	final AbstractHttpTransport createMethod() {
		AbstractHttpTransport method = null;

		// METHOD_DEFAULT is the constant METHOD_DIRECT, so this always builds an HttpTransport
		// from the current connection's proxy.
		switch(METHOD_DEFAULT) {
		case METHOD_DIRECT:
			method = new HttpTransport(properties, connection.getProxy(),
				factory);
			break;

		case METHOD_HTTP:
			method = new HttpRequestExecutor(properties, connection.getProxy(),
				factory);
			break;

		case METHOD_SOCKS:
			method = new PermitMode(properties, connection.getProxy(),
				factory);
			break;

		default:
			throw new IllegalStateException("Invalid method: " + METHOD_DEFAULT);
		}

		return method;
	}

	private static final String fetchCapacityIp(final URL capacityUrl,
		final ProxyEx proxy) throws IOException, ProtocolCodecException {

		// Create connection
		IPropertiesConnection pc = AbstractHttpConnection.createConnection(
			capacityUrl, proxy);
		boolean debugIp = debug;

		if(debugIp)
			logger.traceInfo(LogModule.YIM_CONN, "Request for Capacity IP: \n\t" +
				pc + "\n\tURL=" + capacityUrl);

		IHttpRequestClient request = FactoryHttp.createRequest(
			"GET", capacityUrl);
		request.setHeader("Pragma", "no-cache");
		request.setHeader("User-Agent", "Mozilla/5.0");

		// Send request, receive response
		String body = AbstractHttpConnection.readBody(
			FactoryHttp.createClient(pc).execute(request));

		// Only the first marker match is used. A body without one throws ProtocolCodecException,
		// which connectViaCapacity logs before moving on to the next URL.
		Matcher matcher = ipPattern.matcher(body);
		String serverIp = null;

		if(false == matcher.find())
			throw new ProtocolCodecException("Cannot find server IP in " + body);
		serverIp = matcher.group(1);
		if(debugIp)
			logger.traceInfo(LogModule.YIM_CONN, "Connection IP: " + serverIp);

		return serverIp;
	}
}

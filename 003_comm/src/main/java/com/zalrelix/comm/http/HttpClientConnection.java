package com.zalrelix.comm.http;

import com.zalrelix.comm.EventTransferProgress;
import com.zalrelix.comm.FactorySession;
import com.zalrelix.comm.IHandlerPacket;
import com.zalrelix.comm.IListenerTransfer;
import com.zalrelix.comm.IPacketIn;
import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.comm.ISessionSecure;
import com.zalrelix.comm.ISessionSimple;
import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.comm.PropertiesConnectionSecure;
import com.zalrelix.comm.ProxyEx;
import com.zalrelix.comm.filter.codec.DecoderProtocolException;
import com.zalrelix.comm.filter.codec.EncoderProtocolException;
import com.zalrelix.comm.filter.httpcodec.EncodingContext;
import com.zalrelix.comm.filter.httpcodec.HttpProtocolCodec;
import com.zalrelix.comm.http.content.HttpRequestPacketIn;
import com.zalrelix.comm.http.content.IHttpContentIn;
import com.zalrelix.comm.util.CommLogger;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;

import javax.net.ssl.HostnameVerifier;

/**
 * The Class HttpClientConnection is the implementation of the HttpClientBase.
 */
final class HttpClientConnection extends HttpClientBase {

    /** The Constant logEnabled. */
    private final static boolean logEnabled = CommLogger.getLogger().canLogInfo("HTTPCln");

    /** The Constant OUTPUT_STREAM_ATTRIBUTE. */
    private static final String OUTPUT_STREAM_ATTRIBUTE = "Input.Content.client.Output.Stream";

    /** The session. */
    private ISessionSimple session;

    /** The handler. */
    private RequestSessionHandler handler;

    /** The lock. */
    private final Object lock = new Object();

    /**
     * Instantiates a new http client connection.
     *
     * @param hostName the host name
     * @param port the port
     * @param prox the proxy
     * @param timeOutMs the time out in milliseconds
     */
    public HttpClientConnection(String hostName, int port, ProxyEx prox, int timeOutMs) {
        // Builds plain properties. createSimpleSession rewraps them in the HTTP-specific subclass
        // when a session is opened.
        this(new PropertiesConnection(hostName, port, timeOutMs, prox));
    }

    /**
     * Instantiates a new http client connection.
     *
     * @param connectionProperties the connection properties
     * @throws NullPointerException the null pointer exception
     */
    public HttpClientConnection(IPropertiesConnection connectionProperties) throws NullPointerException {
        super(connectionProperties);
    }

    /**
     * @see com.zalrelix.comm.http.IHttpClient
     *
     */
    @Override
    public void closeConnection() {
        // The same lock guards executeRequest, which replaces session and handler, so a close
        // never sees one without the other.
        synchronized (lock) {
            if (null == session) {
                if (logEnabled) {
                    CommLogger.getLogger().traceWarn("HTTPCln",
                            "Trying to closing session while it still not created");
                }
                // Closing before the first request only logs a warning.
                return;
            }
            // handler is non-null whenever session is, since executeRequest assigns both together.
            // markFinished runs first so that closeSession reports disconnected rather than an
            // error.
            if (session.isConnected()) {
                handler.markFinished();
                session.closeBlock();
            }
        }
    }

    /**
     * @see com.zalrelix.comm.http.IHttpClient
     *
     */
    @Override
    public boolean isConnected() {
        synchronized (lock) {
            if (null == session) {
                if (logEnabled) {
                    CommLogger.getLogger().traceInfo("HTTPCln", "Sessionit not created yet");
                }
                return false;
            }
            return session.isConnected();
        }
    }

    /**
     * Execute request.
     *
     * @param request the request
     * @param listener the listener
     * @param connectionProperties the connection properties
     * @param state the state
     * @throws NullPointerException the null pointer exception
     */
    private void executeRequest(IHttpRequestClient request, IHttpResponseListener listener,
            IPropertiesConnection connectionProperties, ClientState state) throws NullPointerException {
        // Checked before any logging or locking. When both arguments are null, the listener is the
        // one reported.
        if (listener == null) {
            throw new NullPointerException("Http Listener");
        }
        if (request == null) {
            throw new NullPointerException("Http Request");
        }
        HttpRequest contex = new HttpRequest(request);
        if (logEnabled) {
            CommLogger.getLogger().traceInfo("HTTPCln",
                    "Request:" + contex + " from " + Thread.currentThread());
        }

        synchronized (lock) {
            try {
                // With no live session, a new handler and session are created and only a connect
                // is started. The request itself is written from openSession once the connection
                // is up.
                if (session == null || !session.isConnected()) {
                    // The handler starts in CREATED so that the later move to CONNECTING or
                    // CONNECTING_FOR_REDITECT matches the transition table.
                    handler = new RequestSessionHandler(listener, contex, ClientState.CREATED);
                    ISessionSimple newSession = createSimpleSession(handler, connectionProperties);
                    // Assigned before connecting, so isConnected and closeConnection see the new
                    // session at once.
                    session = newSession;
                    session.connectNonBlock();
                    if (logEnabled) {
                        CommLogger.getLogger().traceInfo("HTTPCln",
                                "##################### connectNonBlock #####################");
                    }
                    // CONNECTING for a fresh request, CONNECTING_FOR_REDITECT when closeSession
                    // reconnects for a redirect.
                    handler.setState(state);
                } else {
                    // A live session is reused: the handler is reset for the new listener and
                    // request, and the request is written straight away.
                    handler.prepare(listener, contex);
                    handler.sendRequest(session);
                    if (logEnabled) {
                        CommLogger.getLogger().traceInfo("HTTPCln",
                                "##################### executeRequest #####################");
                    }
                }
            } catch (IOException e) {
                // Connect and write failures go to the listener and are not rethrown to the
                // caller.
                listener.error(e);
            }
        }
    }

    /**
     * @see com.zalrelix.comm.http.HttpClientBase
     *
     */
    @Override
    protected void doExecute(HttpRequest request, HttpClientBase.HttpExchange exchange) throws InterruptedIOException {
        // The blocking form is the async form plus a wait. The exchange is also the listener that
        // receives the outcome.
        doExecuteAsync(request, exchange);
        exchange.waitForCompletion();
    }

    /**
     * @see com.zalrelix.comm.http.HttpClientBase
     *
     */
    @Override
    protected void doExecuteAsync(HttpRequest request, HttpClientBase.HttpExchange exchange) {
        // The exchange is handed over as the response listener.
        this.executeRequest(request, exchange, connectionProperties, ClientState.CONNECTING);
    }

    /**
     * Creates the simple session.
     *
     * @param handler the handler
     * @param connectionP the connection p
     * @return the i session simple
     */
    private ISessionSimple createSimpleSession(IHandlerPacket handler, IPropertiesConnection connectionP) {
        // The properties are always rewrapped in an HTTP-specific subclass. A secure original
        // keeps its SSLContext and proxy instance, and gets a resolved hostname verifier.
        IPropertiesConnection connectionPr = null;
        if (connectionP instanceof PropertiesConnectionSecure) {
            PropertiesConnectionSecure oldP = (PropertiesConnectionSecure) connectionP;
            connectionPr = new PropertiesConnectionSecureHttpClient(oldP.getHostName(), oldP.getPort(), oldP.getTimeOutMs(),
                    oldP.getProxy(), oldP.getSLLContext(), verifierFor(connectionP));
        } else {
            connectionPr = new PropertiesConnectionHttpClient(connectionP.getHostName(), connectionP.getPort(),
                    connectionP.getTimeOutMs(), connectionP.getProxy());
        }
        // Each session gets its own HttpProtocolCodec instance.
        return FactorySession.create(new HttpProtocolCodec(), handler, connectionPr);
    }

    /**
     * Gets the hostname verifier configured for the connection, or the default one.
     *
     * @param connectionP the connection properties
     * @return the hostname verifier
     */
    private static HostnameVerifier verifierFor(IPropertiesConnection connectionP) {
        // Only PropertiesConnectionSecureHttpClient carries a verifier. Any other properties, or a
        // null verifier, fall back to a new CheckSpoofingHttpsHostnameVerifier on each call.
        if (connectionP instanceof PropertiesConnectionSecureHttpClient) {
            HostnameVerifier verifier = ((PropertiesConnectionSecureHttpClient) connectionP).getVerifier();
            if (verifier != null) {
                return verifier;
            }
        }
        return new CheckSpoofingHttpsHostnameVerifier();
    }

    /**
     * The Class RequestSessionHandler is the implementation of the IHandlerPacket for client.
     */
    private final class RequestSessionHandler implements IHandlerPacket {

        /** The listener. */
        private IHttpResponseListener listener;

        /** The lock. */
        private final Object lock = new Object();

        /** The state. */
        private ClientState state;

        /** The request. */
        private HttpRequest request = null;

        /** The bytes received. */
        private long bytesReceived = 0;

        /** The finished. */
        private boolean finished = false;

        /**
         * Mark finished.
         */
        void markFinished() {
            // Not set under the handler lock. closeSession reads it to tell a requested close from
            // an unexpected one.
            finished = true;
        }

        /**
         * Prepare.
         *
         * @param listener the listener
         * @param request the request
         */
        void prepare(IHttpResponseListener listener, HttpRequest request) {
            // Resets the per-request fields under the lock that also guards listener callbacks.
            // The state is not reset and carries over from the previous exchange.
            synchronized (lock) {
                this.listener = listener;
                this.bytesReceived = 0;
                this.finished = false;
                this.request = request;
            }
        }

        /**
         * Checks if is same host.
         *
         * @param response the response
         * @return true, if is same host
         * @throws MalformedURLException the malformed url exception
         * @throws UnknownHostException the unknown host exception
         */
        private final boolean isSameHost(HttpResponse response) throws MalformedURLException, UnknownHostException {
            // A relative Location starting with "/" counts as the same host without a lookup.
            URL oldUrl = response.getRequest().getUrl();
            String newUrlSt = response.getLocation();
            if (newUrlSt.startsWith("/")) {
                return true;
            }
            URL newUrl = new URL(oldUrl, newUrlSt);
            if (!oldUrl.getProtocol().equalsIgnoreCase(newUrl.getProtocol())
                    || (oldUrl.getPort() == -1 ? oldUrl.getDefaultPort() : oldUrl.getPort())
                    != (newUrl.getPort() == -1 ? newUrl.getDefaultPort() : newUrl.getPort())) {
                return false;
            }
            // An absolute Location is compared by scheme, port and resolved address, not by name.
            // For example, two names resolving to the same address count as one host.
            // Both lookups may block or throw UnknownHostException.
            InetAddress oldA = InetAddress.getByName(oldUrl.getHost());
            InetAddress newA = InetAddress.getByName(newUrl.getHost());
            // Only the single address that getByName returns for each name is compared.
            return Arrays.equals(oldA.getAddress(), newA.getAddress());
        }

        /**
         * Follow redirect.
         *
         * @param response the response
         * @return the http request
         * @throws MalformedURLException the malformed url exception
         */
        private final HttpRequest followRedirect(HttpResponse response) throws MalformedURLException {
            String newUrlSt = response.getLocation();
            URL newUrl = new URL(response.getUrl(), newUrlSt);
            if (HttpClientConnection.logEnabled) {
                CommLogger.getLogger().traceInfo(
                        "HTTPCln",
                        "##################### Redirection #####################\n from :" + response.getUrl() + " to "
                                + newUrl);
            }
            // The same request object is reused and changed in place: its URL is replaced, its
            // redirection count drops by one, and the redirect response's cookies are added.
            HttpRequest request = response.getRequest();
            request.setUrl(newUrl);
            request.setRedirectionCount(request.getRedirectionCount() - 1);
            request.addCookies(response.getCookies());
            return request;
        }

        /**
         * Send request.
         *
         * @param session the session
         * @throws IOException Signals that an I/O exception has occurred.
         */
        final void sendRequest(ISessionSimple session) throws IOException {
            // In EXCEPTION nothing is written; a warning is logged and an IOException is thrown.
            if (state != ClientState.EXCEPTION) {
                session.setAttribute("CURRENT_REQUEST", request);
                // The start time is reset just before the write, so getRemainingTime below counts
                // the request's budget from this send.
                request.markStartTime();
                session.write(request);
                setState(ClientState.SENDEDING_REQUEST);
                // The read timeout is whatever remains of the request's time after the write.
                session.setReadTimeOut(request.getRemainingTime());
            } else {
                CommLogger.getLogger().traceWarn("HTTPCln",
                        "Trying to execute request while state of client is exception");
                throw new IOException("Client is in exception state");
            }
        }

        /**
         * Instantiates a new request session handler.
         *
         * @param listener the listener
         * @param request the request
         * @param state the state
         */
        public RequestSessionHandler(IHttpResponseListener listener, HttpRequest request, ClientState state) {
            this.listener = listener;
            this.request = request;
            this.state = state;
        }

        /**
         * Gets the state.
         *
         * @return the state
         */
        ClientState getState() {
            return state;
        }

        /**
         * Gets the output stream.
         *
         * @param session the session
         * @param content the incoming content
         * @return the output stream
         * @throws IOException Signals that an I/O exception has occurred.
         */
        private final OutputStream getOutputStream(ISessionSimple session, IHttpContentIn content) throws IOException {
            // The stream is cached on the session so that every body part of one response appends
            // to the same stream. onResponseComplete removes it.
            OutputStream os = (OutputStream) session.getAttribute(OUTPUT_STREAM_ATTRIBUTE);
            if (os == null) {
                int chunkSize = content.getPreferredChunkSize();
                // A preferred chunk size of zero falls back to 8196 bytes here, but the copy loop
                // in receiveContentPart throws on a zero size.
                if (chunkSize == 0) {
                    chunkSize = 8196;
                }
                os = content.createOutStream(chunkSize);
                session.setAttribute(OUTPUT_STREAM_ATTRIBUTE, os);
            }
            return os;
        }

        /**
         * Receive content part.
         *
         * @param session the session
         * @param ip the request packet in
         * @throws IOException Signals that an I/O exception has occurred.
         */
        private void receiveContentPart(ISessionSimple session, HttpRequestPacketIn ip) throws IOException {
            HttpResponse response = (HttpResponse) ip.getMessage();
            // Redirect bodies are discarded: the bytes of each part are skipped, and the last part
            // triggers completion, which follows the redirect.
            if (response.isRedirect()) {
                if (ip.isEmpty()) {
                    bytesReceived = 0;
                    onResponseComplete(session, response);
                } else {
                    int bytesToRead = ip.getOffset();
                    ip.getBuffer().skip(bytesToRead);
                }
                return;
            }
            // On the first part, the transfer listener is offered the total length. A true return
            // is answered with a cancel event and an abort of the response.
            IListenerTransfer transferListener = response.getContentIn().getListenerTransfer();
            if (transferListener != null) {
                if (bytesReceived == 0) {
                    bytesReceived = 0;
                    boolean result = response.getContentIn().getListenerTransfer()
                            .transferProgress(new EventTransferProgress(response.getTransferLength()));
                    if (result) {
                        transferListener.transferProgress(new EventTransferProgress(true, 0, response.getTransferLength()));
                        response.markFinished();
                    }
                }
            }
            // On the last part, a final progress event carries the byte total, the counter is
            // reset, and the response is completed.
            if (ip.isEmpty()) {
                if (transferListener != null && !response.isRedirect()) {
                    transferListener.transferProgress(new EventTransferProgress(false, bytesReceived, response.getTransferLength()));
                }
                bytesReceived = 0;
                onResponseComplete(session, response);
            } else {
                OutputStream os = getOutputStream(session, response.getContentIn());
                int bytesToRead = ip.getOffset();
                // Copies the part in slices no larger than the preferred chunk size. For example,
                // 20000 bytes with a chunk size of 8192 go as 8192, 8192 and 3616, each flushed
                // and reported.
                while (bytesToRead != 0) {
                    int preferredChunkSize = response.getContentIn().getPreferredChunkSize();
                    int chunkSize = Math.min(preferredChunkSize, bytesToRead);
                    // A non-positive chunk size would never reduce bytesToRead, so the loop would not
                    // end. It is rejected here instead.
                    if (chunkSize <= 0) {
                        throw new IllegalStateException("read bytes count out of range");
                    }
                    byte b[] = new byte[chunkSize];
                    ip.getBuffer().get(b);
                    os.write(b);
                    bytesReceived += chunkSize;
                    os.flush();
                    if (null != transferListener) {
                        boolean result = transferListener.transferProgress(new EventTransferProgress(
                                EventTransferProgress.State.InProgress, chunkSize, bytesReceived, response.getTransferLength()));
                        if (result) {
                            transferListener.transferProgress(new EventTransferProgress(true, 0, response.getTransferLength()));
                            response.markFinished();
                        }
                    }
                    bytesToRead = bytesToRead - chunkSize;
                }
            }
        }

        /**
         * On request complete.
         *
         * @param session the session
         * @param response the contex
         * @throws IOException Signals that an I/O exception has occurred.
         */
        private final void onResponseComplete(ISessionSimple session, HttpResponse response) throws IOException {
            if (logEnabled) {
                CommLogger.getLogger().traceInfo("HTTPCln",
                        "<><><><><><><><><><><><><><><> onRecevieComplete <><><><><><><><><><><><><><>");
            }
            // Set before branching, so that both the redirect path and the normal path start from
            // RECEIVED_RESPONSE_COMPLETE.
            setState(ClientState.RECEIVED_RESPONSE_COMPLETE);
            // A close request on either side, response or request, rules out reusing the
            // connection.
            boolean fClose = response.isConnectionClose() || response.getRequest().isConnectionClose();
            if (response.isRedirect()) {
                // A redirect to another host, or over a closing connection, needs a new
                // connection. closeSession reconnects when it sees DISCONNECTING_FOR_REDIRECT.
                if (!isSameHost(response) || fClose) {
                    this.request = followRedirect(response);
                    session.setAttribute("NOSAVE_FILTER_FOR_SESSION_ON_CLOSE", Boolean.TRUE);
                    session.setAttribute("NOSAVE_ATTRIBUTES_FOR_SESSION_ON_CLOSE", Boolean.TRUE);
                    session.close();
                    setState(ClientState.DISCONNECTING_FOR_REDIRECT);
                } else {
                    // Same host and a reusable connection: the redirected request goes out on this
                    // session.
                    this.request = followRedirect(response);
                    sendRequest(session);
                }
            } else {
                if (fClose) {
                    session.close();
                    setState(ClientState.DISCONNECTING);
                } else {
                    // The timeout is cleared between requests on a kept-alive connection, and
                    // sendRequest sets it again for the next request.
                    session.setReadTimeOut(0);
                }
                // The content is disposed and the cached stream dropped before the listener is
                // told, so the next response on this session opens a fresh stream.
                synchronized (lock) {
                    response.getContentIn().dispose();
                    session.removeAttribute(OUTPUT_STREAM_ATTRIBUTE);
                    this.listener.receivedContent(response);
                }
            }
        }

        /**
         * @see com.zalrelix.comm.IHandlerPacket
         */
        @Override
        public void receivePacket(ISessionSimple session, IPacketIn p) throws Exception {
            if (p instanceof HttpResponse) {
                HttpResponse response = (HttpResponse) p;
                if (logEnabled) {
                    CommLogger.getLogger().traceInfo("HTTPCln", "Receive Head:" + response);
                }
                synchronized (lock) {
                    // Heads of redirect responses are not passed on; the listener sees only the
                    // final head.
                    if (!response.isRedirect()) {
                        listener.receivedHead(response);
                    }
                    setState(ClientState.RECEIVED_HEADERS);
                }
            } else if (p instanceof HttpRequestPacketIn) {
                HttpRequestPacketIn contexPakage = (HttpRequestPacketIn) p;
                receiveContentPart(session, contexPakage);
            }
        }

        /**
         * @see com.zalrelix.comm.IHandlerPacket
         */
        @Override
        public void createSession(ISessionSimple session) throws Exception {
            if (logEnabled) {
                CommLogger.getLogger().traceInfo("HTTPCln",
                        "session was created " + session + " for " + request.getQuery());
            }
        }

        /**
         * @see com.zalrelix.comm.IHandlerPacket
         */
        @Override
        public void openSession(ISessionSimple session) throws Exception {
            if (logEnabled) {
                CommLogger.getLogger().traceInfo("HTTPCln",
                        "session was opened " + session + " for " + request.getQuery());
            }
            setState(ClientState.CONNECTED);
            request.markStartTime();
            if (session instanceof ISessionSecure) {
                ISessionSecure s = (ISessionSecure) session;
                s.startHandshake();
            }
            sendRequest(session);
        }

        /**
         * @see com.zalrelix.comm.IHandlerPacket
         */
        @Override
        public void closeSession(ISessionSimple session) throws Exception {
            if (logEnabled) {
                CommLogger.getLogger().traceInfo(
                        "HTTPCln",
                        "session was closed " + session + " for " + request.getQuery() + " State=" + this.state);
            }
            // A close asked for through closeConnection, or one after a complete response, is
            // reported as a plain disconnect.
            if (finished || state == ClientState.DISCONNECTING || state == ClientState.RECEIVED_RESPONSE_COMPLETE) {
                setState(ClientState.DISCONNECTED);
                listener.disconnected();
            } else {
                // Redirect reconnect: the host comes from the new URL and the port from the
                // request. Timeout, proxy and SSL context come from the client's original
                // properties, so whether the new link is secure follows the original connection,
                // not the new URL.
                if (state == ClientState.DISCONNECTING_FOR_REDIRECT) {
                    IPropertiesConnection connectionPr;
                    if (connectionProperties instanceof PropertiesConnectionSecure) {
                        connectionPr = new PropertiesConnectionSecureHttpClient(request.getUrl().getHost(), request.getPort(),
                                connectionProperties.getTimeOutMs(), connectionProperties.getProxy(),
                                ((PropertiesConnectionSecure) connectionProperties).getSLLContext(),
                                verifierFor(connectionProperties));
                    } else {
                        connectionPr = new PropertiesConnectionHttpClient(request.getUrl().getHost(), request.getPort(),
                                connectionProperties.getTimeOutMs(), connectionProperties.getProxy());
                    }
                    // Runs from the session callback and takes the outer client lock to install a
                    // new session and handler.
                    executeRequest(request, listener, connectionPr, ClientState.CONNECTING_FOR_REDITECT);
                } else {
                    // If the codec left a partly decoded response on the session, it is reported
                    // as an IncompleteResponseException carrying that response.
                    Object s = session.removeAttribute("PrefNotPersCURRENT_RESPONSE");
                    if (s != null && s instanceof EncodingContext && ((EncodingContext) s).getResponse() instanceof IHttpResponseClient) {
                        HttpResponse response = ((EncodingContext) s).getResponse();
                        listener.error(new IncompleteResponseException(response));
                        setState(ClientState.EXCEPTION);
                    } else if (state != ClientState.EXCEPTION && state != ClientState.DISCONNECTING) {
                        listener.error(new IOException("Server closed the connection before receiving response"));
                        setState(ClientState.EXCEPTION);
                    }
                }
            }
        }

        /**
         * @see com.zalrelix.comm.IHandlerPacket
         */
        @Override
        public void caughtException(ISessionSimple session, Throwable cause) throws Exception {
            Throwable rootCause = cause;
            // Protocol exceptions that wrap a cause are unwrapped, so the listener gets the
            // underlying error.
            if ((cause instanceof DecoderProtocolException || cause instanceof EncoderProtocolException)
                    && null != cause.getCause()) {
                rootCause = cause.getCause();
            }
            // The request's incoming content is disposed before the listener hears of the error.
            request.getContentIn().dispose();
            listener.error(rootCause);
            setState(ClientState.EXCEPTION);
            // Only an IOException, directly or as the immediate cause, closes the session. Other
            // errors leave it open.
            if (rootCause instanceof IOException || rootCause.getCause() != null && rootCause.getCause() instanceof IOException) {
                session.closeBlock();
            }
        }

        /**
         * Sets the state.
         *
         * @param state the new state
         * @throws IllegalStateException the illegal state exception
         */
        private void setState(ClientState state) throws IllegalStateException {
            validateTransition(state);
            this.state = state;
        }

        /**
         * Validate transition. The result is computed but not enforced.
         *
         * @param state the state
         * @throws IllegalStateException the illegal state exception
         */
        private void validateTransition(ClientState state) throws IllegalStateException {
            boolean isGood = false;
            // The allowed predecessor states for each target state. For example, RECEIVED_HEADERS
            // may only follow SENDEDING_REQUEST, and EXCEPTION may follow anything but
            // DISCONNECTED.
            switch (state) {
                case CONNECTING:
                    if (this.state == ClientState.CREATED || this.state == ClientState.DISCONNECTED) {
                        isGood = true;
                    }
                    break;
                case CONNECTED:
                    if (this.state == ClientState.CONNECTING || this.state == ClientState.CONNECTING_FOR_REDITECT
                            || this.state == ClientState.RECEIVED_RESPONSE_COMPLETE) {
                        isGood = true;
                    }
                    break;
                case SENDEDING_REQUEST:
                    if (this.state == ClientState.CONNECTED) {
                        isGood = true;
                    }
                    break;
                case RECEIVED_HEADERS:
                    if (this.state == ClientState.SENDEDING_REQUEST) {
                        isGood = true;
                    }
                    break;
                case RECEIVED_RESPONSE_COMPLETE:
                case RECEIVED_CONTENT_PART:
                    if (this.state == ClientState.RECEIVED_HEADERS || this.state == ClientState.RECEIVED_CONTENT_PART) {
                        isGood = true;
                    }
                    break;
                case CONNECTING_FOR_REDITECT:
                    isGood = (this.state == ClientState.DISCONNECTING_FOR_REDIRECT);
                    break;
                case DISCONNECTING_FOR_REDIRECT:
                    if (this.state == ClientState.RECEIVED_RESPONSE_COMPLETE) {
                        isGood = true;
                    }
                    break;
                case DISCONNECTING:
                    isGood = (this.state == ClientState.RECEIVED_RESPONSE_COMPLETE);
                    break;
                case DISCONNECTED:
                    if (this.state == ClientState.DISCONNECTING || this.state == ClientState.RECEIVED_RESPONSE_COMPLETE
                            || this.state == ClientState.EXCEPTION) {
                        isGood = true;
                    }
                    break;
                case EXCEPTION:
                    if (this.state != ClientState.DISCONNECTED) {
                        isGood = true;
                    }
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * In enumeration ClientState are described all the possible states of the client with an HttpServer.
     */
    private enum ClientState {

        /** The CREATED state is assigned just after the instantiation of the client */
        CREATED,
        /** The CONNECTING is assigned when we given an order to connect to an HttpServer. */
        CONNECTING,
        /** The CONNECTED is assigned just after the successful connection to the HttpServer. */
        CONNECTED,
        /** The EXCEPTION is assigned when an exception is caught by the client. */
        EXCEPTION,
        /** The SENDEDING_REQUEST is assigned when an HttpRequest is sent to the HttpServer. */
        SENDEDING_REQUEST,
        /**
         * The DISCONNECTING_FOR_REDIRECT is assigned when we disconnect from the HttpServer to connect
         * to another one.
         */
        DISCONNECTING_FOR_REDIRECT,
        /** The CONNECTING_FOR_REDITECT is assigned when we connect to the new HttpServer to redirect. */
        CONNECTING_FOR_REDITECT,
        /** The RECEIVED_HEADERS it's assigned when we have received headers from the HttpServer. */
        RECEIVED_HEADERS,
        /**
         * The RECEIVED_CONTENT_PART is assigned when we received the new content packet(particular
         * case of persistent), but we don't have all data yet.
         */
        RECEIVED_CONTENT_PART,
        /**
         * The RECEIVED_RESPONSE_COMPLETE is assigned after we've got full packet response from the
         * HttpServer.
         */
        RECEIVED_RESPONSE_COMPLETE,
        /** The DISCONNECTING is assigned when we disconnect from the HttpServer. */
        DISCONNECTING,
        /** The DISCONNECTED is assigned when we close all connections with the HttpServer. */
        DISCONNECTED
    }

}// Client class

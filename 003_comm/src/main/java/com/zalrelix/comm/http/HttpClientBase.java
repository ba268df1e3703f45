/*
 * Runs HTTP requests for a subclass that does the actual network work. Each call wraps the request
 * in an HttpExchange and passes it to doExecute or doExecuteAsync, and the subclass reports back
 * through the exchange's listener callbacks. For blocking calls, executeInternal reads the
 * exchange's error or response once doExecute returns, turning them into a returned response or a
 * thrown exception. A ClientState guarded by stateLock enforces the allowed lifecycle transitions.
 * Static helpers copy streams with progress and cancellation, read response headers, and classify
 * methods and status codes; an optional weak registry lets a key chord log every live client.
 */
package com.zalrelix.comm.http;

import com.zalrelix.comm.EventTransferProgress;
import com.zalrelix.comm.IListenerTransfer;
import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.comm.common.IOExceptionEx;
import com.zalrelix.comm.filter.codec.ProtocolCodecException;
import com.zalrelix.comm.http.content.IHttpContentIn;
import com.zalrelix.comm.socket.nio.NioStatistics;
import com.zalrelix.comm.util.CommLogger;
import com.zalrelix.comm.util.NameValuePair;
import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.commonutil.dev.ILogger;

import java.awt.KeyEventPostProcessor;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

abstract class HttpClientBase implements IHttpClient
{
    private static ILogger logger = CommLogger.getLogger();

    /**
     * These logging switches are read once, when the class loads, so changing logger tags later
     * has no effect on them.
     */
    protected static final boolean logClientInfo = logger.canLogInfo("HTTPCln");
    protected static final boolean logStateChanges = logClientInfo;
    protected static final boolean legacyFlag = false;
    protected static final boolean logFailures = logger.getTag("HttpExecFail", false);
    protected static final boolean logExecute = logger.canLogInfo("HttpExecute");
    /**
     * When set, clients are recorded in cachedClients and the static key hook is installed;
     * otherwise both stay off.
     */
    private static final boolean snapshotEnabled = logger.getTag("HttpClientSnapshot", false);
    
    /**
     * Supplies each client's clientId, starting at 0 and never reused within the process.
     */
    private static final AtomicLong clientCounter = new AtomicLong(0);

    protected final IPropertiesConnection connectionProperties;
    protected final long clientId;
    
    /**
     * Starts as Created and is read or written only while holding stateLock.
     */
    private ClientState state = ClientState.Created;
    private final Object stateLock = new Object();
    
    /**
     * Its weak keys let registered clients still be garbage collected; it stays null unless
     * snapshotEnabled.
     */
    private static WeakHashMap<HttpClientBase, String> cachedClients;

    /**
     * Tracks the outcome of one request. It is the listener handed to the subclass, records the
     * response or error, and forwards each callback to an optional user listener, logging and
     * swallowing anything that listener throws.
     */
    protected final static class HttpExchange implements IHttpResponseListener {
        private final HttpRequest request;
        private final IHttpResponseListener listener;
        private Throwable error = null;
        private IHttpResponseClient response = null;
        private boolean finished = false;
        private final long startTime;
        private final long clientId;

        private HttpExchange(HttpRequest req, long clientId) {
            this(req, null, clientId);
        }

        private HttpExchange(HttpRequest req, IHttpResponseListener listener, long clientId) {
            if (null == req) {
                throw new NullPointerException("request");
            }
            this.request = req;
            this.listener = listener;
            // The clock is sampled only when logFinish or statistics will use it; otherwise
            // durations are measured from 0.
            this.startTime = (logExecute || logFailures || NioStatistics.statisticsLevel > 0) ? System.currentTimeMillis() : 0;
            this.clientId = clientId;
            if (logExecute) {
                logger.traceInfo("HttpExecute", describe("-> Start"));
            }
        }

        public Throwable getError() {
            return error;
        }

        public IHttpResponseClient getResponse() {
            return response;
        }

        /**
         * Returns at once if an error is already recorded or the exchange already ended (content
         * received or disconnected). Otherwise it blocks until receivedContent, error or
         * disconnected calls notifyAll. An interrupt is rethrown as InterruptedIOException
         * carrying the URL.
         */
        public synchronized void waitForCompletion() throws IllegalStateException, InterruptedIOException {
            // The loop re-checks both conditions after every wake, so a spurious wakeup cannot end
            // the wait early.
            while (this.error == null && !this.finished) {
                try {
                    this.wait();
                } catch (InterruptedException ex) {
                    throw new InterruptedIOException("Execution interrupted for:" + this.request.getUrl());
                }
            }
        }

        @Override
        public void receivedHead(IHttpResponseClient resp) {
            if (null == resp) {
                throw new NullPointerException("Null responce");
            }
            // Stored before forwarding, so getResponse and describe already see the head while the
            // user listener runs.
            this.response = resp;
            if (null != this.listener) {
                try {
                    this.listener.receivedHead(resp);
                } catch (Throwable ex) {
                    logger.traceWarn("HTTPCln", DbgEx.toString(this, 1) + " Exception in listener", ex);
                }
            }
        }

        @Override
        public void error(Throwable ex) {
            synchronized (this) {
                // A null error is replaced so that waiters always see a non-null error and stop
                // waiting.
                if (null == ex) {
                    logger.traceErr("HTTPCln", "Exception is null in error " + this);
                    ex = new IOException("Unknown notification error " + this);
                }
                // A second error replaces the first; only the latest is kept and reported.
                if (null != this.error) {
                    logger.traceErr("HTTPCln", "Exception already set " + this);
                }
                this.error = ex;
            }
            if (null != this.listener) {
                try {
                    this.listener.error(ex);
                } catch (Throwable ex2) {
                    logger.traceWarn("HTTPCln", DbgEx.toString(this, 1) + " Exception in listener", ex2);
                }
            }
            // Runs after error is set, so statistics and the log record this exchange as failed.
            logFinish();
            // Waiters are woken only after the user listener has run.
            synchronized (this) {
                this.notifyAll();
            }
        }

        @Override
        public void receivedContent(IHttpResponseClient resp) {
            if (null == resp) {
                throw new NullPointerException("Null responce");
            }
            this.response = resp;
            if (null != this.listener) {
                try {
                    this.listener.receivedContent(resp);
                } catch (Throwable ex) {
                    logger.traceWarn("HTTPCln", DbgEx.toString(this, 1) + " Exception in listener", ex);
                }
            }
            // Logged before finished is set, so the duration covers the user listener's handling
            // of the content.
            logFinish();
            synchronized (this) {
                this.finished = true;
                this.notifyAll();
            }
        }

        @Override
        public void disconnected() {
            if (null != this.listener) {
                try {
                    this.listener.disconnected();
                } catch (Throwable ex) {
                    logger.traceWarn("HTTPCln", DbgEx.toString(this, 1) + " exception in listener", ex);
                }
            }
            synchronized (this) {
                this.finished = true;
                this.notifyAll();
            }
        }

        /**
         * Builds "[clientId/requestId]: msg: METHOD url", then appends the status code and message
         * if a response exists and " Error: ..." if an error exists. It returns msg unchanged when
         * neither logExecute nor logFailures is on.
         */
        private final String describe(String msg) {
            if (!logExecute && !logFailures) {
                return msg;
            }
            StringBuilder res = new StringBuilder(256);
            res.append('[').append(this.clientId).append('/');
            res.append(this.request.getId()).append("]: ");
            res.append(msg).append(": ");
            res.append(this.request.getMethod()).append(' ');
            res.append(this.request.getUrl());
            if (null != this.response) {
                res.append(' ').append(this.response.getStatusCode());
                res.append(' ').append(this.response.getStatusMessage());
            }
            if (null != this.error) {
                res.append(" Error: ").append(this.error);
            }
            return res.toString();
        }

        private final void logFinish() {
            if (NioStatistics.statisticsLevel > 0) {
                try {
                    NioStatistics.addRequestStatistic(request, this.error != null, System.currentTimeMillis() - this.startTime);
                } catch (RuntimeException ex) {
                    logger.traceWarn("Statistic", ex);
                }
            }
            if (logExecute || logFailures) {
                long spandTime = System.currentTimeMillis() - this.startTime;
                // Milliseconds are shown as seconds with three decimals, e.g. 1250 ms gives "<-
                // Finish 1.250 sec".
                String msg = describe(String.format("<- Finish %.3f sec", spandTime / 1000.0f));
                if (logFailures && null != this.error) {
                    logger.traceWarn("HttpExecute", msg, this.error);
                } else {
                    logger.traceInfo("HttpExecute", msg);
                }
            }
        }

        @Override
        public String toString() {
            return describe("Client=" + this.clientId);
        }
    }

    protected enum ClientState {

        Created,
        Connecting,
        Connected,
        Disconnecting,
        Disconnected;

        /**
         * True for Created, Connecting and Connected.
         */
        public boolean isActive() {
            return this != Disconnecting && this != Disconnected;
        }
    }
    
    static {
        // When enabled, the hook listens to every key press in the application; Ctrl+Alt+Shift+Q
        // logs all registered clients. Throwables are printed so the hook never breaks key
        // dispatch.
        if (snapshotEnabled) {
            cachedClients = new WeakHashMap<HttpClientBase, String>();
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventPostProcessor(new KeyEventPostProcessor() {

                @Override
                public boolean postProcessKeyEvent(KeyEvent ke) {
                    try {
                        if (ke.getID() == KeyEvent.KEY_PRESSED) {
                            if ((true == ke.isAltDown()) && (true == ke.isControlDown()) && (true == ke.isShiftDown())) {
                                if (ke.getKeyCode() == KeyEvent.VK_Q) {
                                    dumpClients();
                                }
                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    // false lets the focus manager continue processing the event
                    return false;
                }
            });
        } else {
            cachedClients = null;
        }
    }

    public HttpClientBase(final IPropertiesConnection connectionProperties) {
        if (null == connectionProperties) {
            throw new NullPointerException("Connection properties");
        }
        
        this.connectionProperties = connectionProperties;
        // Ids come from the shared atomic counter, so clients built concurrently still get
        // distinct ids.
        this.clientId = clientCounter.getAndIncrement();
        if (logExecute) {
            logger.traceInfo("HttpExecute", "Create client " + this.clientId + ": " +  connectionProperties);
        }
        if (snapshotEnabled) {
            registerClient(this);
        }
    }

    @Override
    public final URL createUrl() {
        return FactoryHttp.createUrl(this.connectionProperties);
    }

    @Override
    public final URL createUrl(String request) throws MalformedURLException {
        return FactoryHttp.createUrl(this.connectionProperties, request);
    }

    @Override
    public abstract boolean isConnected();

    @Override
    public abstract void closeConnection();

    protected ClientState getState() {
        synchronized (this.stateLock) {
            return this.state;
        }
    }
    
    /**
     * Returns the previous state, or the current one when newState equals it (a no-op). Created is
     * never re-entered; Connecting is allowed only from Created or Disconnected; Connected only
     * from Connecting; Disconnecting from anything but Disconnected; Disconnected from anything.
     * For example, Connected to Connecting throws IllegalStateException "Cannot change state:
     * Connected->Connecting".
     */
    protected final ClientState setState(ClientState newState) {
        synchronized (this.stateLock) {
            if (this.state == newState) {
                return this.state;
            }
            boolean allowed;
            switch (newState) {
                case Created:
                    allowed = false;
                    break;
                case Connecting:
                    allowed = (this.state == ClientState.Created || this.state == ClientState.Disconnected);
                    break;
                case Connected:
                    allowed = (this.state == ClientState.Connecting);
                    break;
                case Disconnecting:
                    allowed = (this.state != ClientState.Disconnected);
                    break;
                case Disconnected:
                    allowed = true;
                    break;
                default:
                    throw new IllegalStateException("Unknown state: " + newState);
            }
            if (!allowed) {
                throw new IllegalStateException("Cannot change state: " + this.state + "->" + newState);
            }
            if (logStateChanges) {
                logger.traceInfo("HTTPCln", "Change state [" + this.clientId + "]: " + this.state + "->" + newState);
            }
            ClientState oldState = this.state;
            this.state = newState;
            return oldState;
        }
    }
    
    
    @Override
    public final IHttpResponseClient executeGet(String command, IHttpContentIn sink)
            throws IOException, ProtocolCodecException {
        // The command is resolved against the connection properties' URL, and the sink is passed
        // into the request to receive the content.
        URL request = this.createUrl(command);
        HttpRequest httpRequest = new HttpRequest(request, sink, null);
        return executeInternal(httpRequest);
    }
    
    @Override
    public final IHttpResponseClient execute(IHttpRequestClient request)
            throws NullPointerException, ProtocolCodecException, IOException {
        HttpRequest httpRequest = new HttpRequest(request);
        return executeInternal(httpRequest);
    }

    /**
     * Synchronized on the client, so blocking executions on one client run one at a time;
     * newExchange shares this monitor. The outcome is read from the exchange right after doExecute
     * returns, without waiting.
     */
    private synchronized final IHttpResponseClient executeInternal(HttpRequest request)
            throws NullPointerException, ProtocolCodecException, IOException {
        final HttpExchange ex = new HttpExchange(request, this.clientId);
        try {
            doExecute(request, ex);
            Throwable err = ex.getError();
            if (err != null) {
                // A ProtocolCodecException is rewrapped to keep that type for the caller; any
                // other error becomes an IOException through IOExceptionEx.
                if (err instanceof ProtocolCodecException) {
                    throw new ProtocolCodecException(err);
                }
                throw IOExceptionEx.createIOException(err);
            }
            IHttpResponseClient response = ex.getResponse();
            // No error and no response means the exchange ended through disconnected() or got no
            // callback at all.
            if (null == response) {
                CancelledTransferException ex2 = new CancelledTransferException("Disconnected before response receive of " + request.getMethod() + " " + request.getUrl());
                if (logFailures) {
                    logger.traceWarn("HttpExecute", ex.describe("No response"), ex2);
                }
                throw ex2;
            }
            return response;
        } catch (RuntimeException ex2) {
            if (logFailures) {
                logger.traceWarn("HttpExecute", ex.describe("General error"), ex2);
            }
            throw ex2;
        }
    }
    
    protected abstract void doExecute(HttpRequest request,
            HttpExchange exchange) throws InterruptedIOException;

    @Override
    public final void execute(IHttpRequestClient request, IHttpResponseListener listener)
            throws NullPointerException {
        // The exchange is built before doExecute runs on the calling thread; an interruption
        // reaches the listener through exchange.error instead of being thrown.
        HttpExchange exchange = newExchange(request, listener);
        try {
            doExecute(exchange.request, exchange);
        } catch (InterruptedIOException ex) {
            exchange.error(ex);
        }
    }
    
    @Override
    public final void executeAsync(IHttpRequestClient request, IHttpResponseListener listener)
            throws NullPointerException {
        HttpExchange exchange = newExchange(request, listener);
        // Results, errors and disconnects reach the caller only through the listener.
        doExecuteAsync(exchange.request, exchange);
    }

    /**
     * Unlike the blocking path, which passes no listener, both the request and the listener are
     * required here.
     */
    private synchronized HttpExchange newExchange(IHttpRequestClient request,
            IHttpResponseListener listener) {
        if (null == request) {
            throw new NullPointerException("request");
        }
        if (null == listener) {
            throw new NullPointerException("listener");
        }
        HttpRequest httpRequest = new HttpRequest(request);
        return new HttpExchange(httpRequest, listener, this.clientId);
    }
    
    protected abstract void doExecuteAsync(HttpRequest request,
            HttpExchange exchange);

    /**
     * Copies src to dst in chunks of up to bufferSize bytes, reporting a start event, one event
     * per chunk and a final event, or an error event, to the listener. A true return from the
     * listener cancels the copy. size is the exact expected byte count: 0 copies nothing, and a
     * negative size means unknown, which only receiving allows. The streams are closed as flagged,
     * then a cancellation is thrown as CancelledTransferException.
     */
    protected final static void transferData(boolean isSend, InputStream src, long size,
        int bufferSize, boolean closeInput, OutputStream dst, boolean closeOutput,
        IListenerTransfer listener) throws IOException {
        if (isSend && size < 0) {
            throw new IllegalArgumentException("Negative size: " + size);
        }
        if (null == src) {
            throw new NullPointerException("Input stream");
        }
        if (null == dst) {
            throw new NullPointerException("Output stream");
        }
        if (bufferSize <= 0) {
            // Zero or negative buffer sizes fall back to 8 KiB.
            bufferSize = 8 * 1024;
        }
        long curSize = 0;
        boolean cancelled = false;
        try {
            if (null != listener) {
                cancelled = listener.transferProgress(new EventTransferProgress(size));
            }
            if (0 != size) {
                byte[] buf = new byte[bufferSize];
                while (false == cancelled) {
                    int min = -1;
                    if (size > 0) {
                        // Reads are capped at the remaining bytes so no data past size is taken.
                        // For example, size 20000 with an 8192 buffer reads 8192, 8192, then 3616.
                        min = (int) Math.min(bufferSize, size - curSize);
                    } else {
                        min = bufferSize;
                    }

                    int readed = src.read(buf, 0, min);
                    if (readed < 0) {
                        break;
                    } else if (0 == readed) {
                        continue;
                    }
                    // The count is clamped so that at most size bytes are written and counted.
                    if ((size > 0) && ((curSize + readed) > size)) {
                        logger.traceErr("HTTPCln", "Input stream contains more data than specified: " + (curSize + readed) + '>' + size);
                        readed = (int) (size - curSize);
                    }
                    curSize += readed;
                    dst.write(buf, 0, readed);
                    // Each chunk is flushed before the listener hears of it.
                    dst.flush();
                    if (logClientInfo) {
                    }
                    if (null != listener) {
                        cancelled = listener.transferProgress(new EventTransferProgress(readed, curSize, size));
                    }
                    // With a known size the loop stops as soon as it is reached, without waiting
                    // for end of stream.
                    if ((size > 0) && (curSize >= size)) {
                        break;
                    }
                }
                // Catches a stream that ended early. For example, a receive with size 1000 that
                // hits end of stream after 600 bytes throws EOFException "Receive data is differ
                // from expected: 600!=1000".
                if ((false == cancelled) && (size > 0) && (size != curSize)) {
                    throw new EOFException((isSend ? "Send" : "Receive") + " data is differ from expected: " + curSize + "!=" + size);
                }
            }
            if (null != listener) {
                listener.transferProgress(new EventTransferProgress(cancelled, curSize, size));
            }
        } catch (IOException ex) {
            if (null != listener) {
                listener.transferProgress(new EventTransferProgress(ex, curSize, size));
            }
            throw ex;
        } finally {
            if (closeOutput) {
                try {
                    dst.close();
                } catch (IOException ex) {
                    // A close failure carrying exactly this message is not logged; other close
                    // failures are logged but never thrown.
                    if (false == "insufficient data written".equals(ex.getMessage())) {
                        logger.traceWarn("HTTPCln", "Cannot properly closed output stream on data transfer", ex);
                    }
                }
            }
            if (closeInput) {
                try {
                    src.close();
                } catch (IOException ex) {
                    logger.traceWarn("HTTPCln", "Cannot properly closed input stream on data transfer", ex);
                }
            }
        }
        // Thrown only after both streams have been handled in finally.
        if (cancelled) {
            throw new CancelledTransferException("Transfer cancelled");
        }
    }

    /**
     * Walks the response headers once, comparing names case-insensitively, and copies the
     * recognised ones into response fields; other headers are ignored here.
     */
    protected final static void applyResponseHeaders(HttpResponse response) {
        for (NameValuePair nvp : response.getHeaders()) {
            String headerName = nvp.getName();
            String headerValue = nvp.getValue();
            if (headerName.equalsIgnoreCase("Content-Length")) {
                try {
                    // A negative or non-numeric value, or one beyond int range, is logged and
                    // leaves the content length unset.
                    int len = Integer.parseInt(headerValue);
                    if (len >= 0) {
                        response.setContentLength(len);
                    } else {
                        logger.traceErr("HTTPCln", "Negative content length: " + len);
                    }
                } catch (NumberFormatException ex) {
                    logger.traceErr("HTTPCln", "Cannot parse content length: " + headerValue, ex);
                }
            } else if (headerName.equalsIgnoreCase("Connection")) {
                response.setHttpVersion(headerValue);
            } else if (headerName.equalsIgnoreCase("Transfer-Encoding")) {
                // Only a value equal to "chunked", ignoring case, sets chunked mode; a list such
                // as "gzip, chunked" does not.
                if ((headerValue != null) && (headerValue.equalsIgnoreCase("chunked"))) {
                    response.setChunked(true);
                }
            } else if (headerName.equalsIgnoreCase("WWW-Authenticate")) {
                response.addExtraHeader(nvp);
            } else if (headerName.equalsIgnoreCase("Set-Cookie")) {
                try {
                    // Cookies are decoded against the request URL; a null result or any exception
                    // skips that cookie, and the remaining headers are still processed.
                    Cookie cw = Cookie.decode(headerValue, response.getRequest().getUrl());
                    if (null != cw) {
                        response.addCookie(cw);
                    }
                } catch (Exception ex) {
                    logger.traceWarn("HTTPCln", "Cannot parse cookie: " + ex);
                }
            }
        }
    }
    
    /**
     * Case-insensitive. Returns true for OPTIONS, POST, PUT, DELETE, TRACE, CONNECT and GET, false
     * for HEAD, and throws IllegalArgumentException for any other method; canHaveBody relies on
     * false meaning no response body.
     */
    public final static boolean isKnownMethod(String method) {
        if (method.equalsIgnoreCase("OPTIONS") ||
            method.equalsIgnoreCase("POST") ||
            method.equalsIgnoreCase("PUT") ||
            method.equalsIgnoreCase("DELETE") ||
            method.equalsIgnoreCase("TRACE") || 
            method.equalsIgnoreCase("CONNECT") || 
            method.equalsIgnoreCase("GET"))
        {
            return true;
        } else if (method.equalsIgnoreCase("HEAD")) {
            return false;
        }
        throw new IllegalArgumentException("Unknown method: " + method);
    }
    
    //Some methods may not have body
    public final static boolean canHaveBody(IHttpResponseClient response) {
        // Status 204 (No Content) and 304 (Not Modified) never have a body; otherwise the request
        // method decides, so a HEAD response gives false and an unknown method throws.
        int code = response.getStatusCode();
        boolean res = (code != 204) && (code != 304);
        if (true == res) {
            res = isKnownMethod(response.getRequest().getMethod()); 
        }
        return res;
    }
    
    public final static boolean isSuccessStatus(int statusCode) {
        // Only 200 through 206 inclusive count as success; redirects and all other codes do not.
        return (statusCode >= 200) && (statusCode <= 206);
    }
    
    /**
     * Called only from the constructor when snapshotEnabled; the map is locked because clients can
     * be created on any thread.
     */
    private static void registerClient(HttpClientBase client) {
        if (snapshotEnabled) {
            synchronized (cachedClients) {
                cachedClients.put(client, String.valueOf(client.clientId));
            }
        }
    }
    
    private static void dumpClients() {
        if (snapshotEnabled) {
            StringBuilder sb = new StringBuilder(256);
            synchronized (cachedClients) {
                // A collection is requested first, giving clients that are already unreachable a
                // chance to drop out of the weak map before they are counted.
                System.gc();
                Thread.yield();
                sb.append("Current cached clients count: ").append(cachedClients.size());
                sb.append("Total=").append(clientCounter.get());
                sb.append(". Clients:\n");
                // Iterates while holding the map's lock, the same lock registerClient takes, so
                // new registrations wait until the dump is built.
                for (HttpClientBase c : cachedClients.keySet()) {
                    sb.append("\t").append(c.describe());
                    sb.append('\n');
                }
            }
            logger.traceWarn("HttpExecute", sb.toString());
        }
    }
    
    /**
     * Used by dumpClients for each live client; subclasses may override it to add detail.
     */
    protected String describe() {
        return toString();
    }
    
    @Override
    public String toString() {
        // Calls the subclass's isConnected, so any cost or locking in that method also applies
        // here.
        return "Client=" + this.clientId + ", connected=" + isConnected();
    }
}

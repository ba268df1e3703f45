/*
 * Builds client sessions on one NIO connector shared by the whole class, configured once in the
 * static initializer. That setup adds an optional dump filter, plus a thread-pool filter running
 * on daemon threads. The create methods wrap a user packet decoder and handler into a codec filter
 * and a SessionHandler, then return a PlainSession, or a SecureSession when the properties are
 * secure. Connecting a session goes through connect(), which hands a clone of the properties to
 * the shared connector. From then on, the SessionHandler pushes each live ISession into its
 * PlainSession through setSession, and the PlainSession's lock guards that reference. Writes,
 * attributes and timeouts are forwarded to whichever ISession is current and fail with an I/O
 * error while none is set.
 */
package com.zalrelix.comm;

import com.zalrelix.comm.common.ByteBuffer;
import com.zalrelix.comm.common.FilterChain;
import com.zalrelix.comm.common.IAdapterHandler;
import com.zalrelix.comm.common.IChainFilter;
import com.zalrelix.comm.common.IFilter;
import com.zalrelix.comm.common.IFuture;
import com.zalrelix.comm.common.IFutureClose;
import com.zalrelix.comm.common.IFutureConnect;
import com.zalrelix.comm.common.IFutureWrite;
import com.zalrelix.comm.common.IHandler;
import com.zalrelix.comm.common.IOExceptionEx;
import com.zalrelix.comm.common.ISession;
import com.zalrelix.comm.common.IdleStatus;
import com.zalrelix.comm.common.IoFutureListener;
import com.zalrelix.comm.common.RuntimeIOException;
import com.zalrelix.comm.common.ThreadModel;
import com.zalrelix.comm.common.TrafficMask;
import com.zalrelix.comm.filter.SessionDumpFilter;
import com.zalrelix.comm.filter.SslFilter;
import com.zalrelix.comm.filter.codec.CodecProtocol;
import com.zalrelix.comm.filter.codec.DecoderProtocolCumulative;
import com.zalrelix.comm.filter.codec.DecoderProtocolOutput;
import com.zalrelix.comm.filter.codec.ProtocolEncoder;
import com.zalrelix.comm.filter.codec.WriteBufferCodec;
import com.zalrelix.comm.filter.executor.ThreadPoolFilter;
import com.zalrelix.comm.socket.nio.NioConnector;
import com.zalrelix.comm.socket.nio.NioSocketConnector;
import com.zalrelix.comm.socket.nio.TimeoutFormatter;
import com.zalrelix.comm.util.CommLogger;
import com.zalrelix.comm.util.NamedRunnable;
import com.zalrelix.comm.util.SessionCloseState;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.channels.ClosedChannelException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Facade class that creates and connects sessions through a shared NIO connector.
 */
public final class FactorySession {

    /**
     * Shared by every session in the process; the static block must finish configuring it before
     * nioConnector wraps it.
     */
    private static NioSocketConnector connector = new NioSocketConnector();
    private static NioConnector nioConnector = null;

    static
    {
      // Sets the connector's own thread model to NO_OP; handler threading then comes only from the
      // thread-pool filter added below.
      connector.getDefaultConfig().setThreadModel(ThreadModel.NO_OP);
      
      final String logMsgs = CommLogger.getLogger().getTag("LogSession", null);
      final String logRawData = CommLogger.getLogger().getTag("LogData", null);
      // The dump filter is installed when either log tag is set, and each tag is passed through,
      // possibly null.
      if (null != logRawData || null != logMsgs) {
        connector.getFilterChain().addFilter("logger", new SessionDumpFilter(logMsgs, logRawData));
      }
      
      FilterChain dcf = connector.getDefaultConfig().getFilterChain();
      
      // Core size 1, no practical upper bound, 60 s keep-alive and a SynchronousQueue. Each
      // submitted task that finds no idle thread therefore gets a new thread, and threads above
      // the core idle out after 60 seconds.
      ThreadPoolExecutor tpe = new ThreadPoolExecutor(1, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
      final ThreadFactory defaultFactory = tpe.getThreadFactory();
      ThreadFactory tf = new ThreadFactory() {
        private final AtomicInteger counter = new AtomicInteger(0);
        public Thread newThread(Runnable r) {
          // Names threads CommLib-1, CommLib-2, ... from a shared counter. They are daemon
          // threads, so they never keep the JVM alive.
          Thread t = defaultFactory.newThread(new NamedRunnable(r, "CommLib-"+counter.incrementAndGet()));
          t.setDaemon(true);
          return t;
        }
      };
      tpe.setThreadFactory(tf);
      
      dcf.addFilter("threadPoolCachedExecutorFilter", new ThreadPoolFilter(tpe));
      // Built last, after every filter is in place.
      nioConnector = new NioConnector(connector);
    }

    /**
     * Connects to the host specified in Properties
     */
    public static IFutureConnect connect(final IHandler userHandler, final IPropertiesConnection properties) throws UnknownHostException {
        // Both arguments are checked before the clone, so a null gives this descriptive
        // NullPointerException.
        if (null == properties) {
            throw new NullPointerException("Properties " + "connection");
        }
        if (null == userHandler) {
            throw new NullPointerException("Connection " + "Handler ");
        }
        return nioConnector.connect(properties.clone(), userHandler);
    }

    public static ISessionSimple create(IDecoderPacket d, IHandlerPacket h, IPropertiesConnection properties) {
        // The dummy encoder takes care of outbound data, and PacketDecoder adapts the user decoder
        // to the cumulative decoding contract.
        CodecProtocol filter = new CodecProtocol(new IoEncoderDummy(), new PacketDecoder(d));
        SessionHandler userHandler = new SessionHandler(h);
        return createSession(filter, userHandler, properties.clone());
    }

    /**
     * Creates a session that uses the given codec filter.
     */
    public static ISessionSimple create(CodecProtocol filter, IHandlerPacket h, IPropertiesConnection properties) {
        SessionHandler userHandler = new SessionHandler(h);
        return createSession(filter, userHandler, properties.clone());
    }

    private static ISessionSimple createSession(final IFilter filter, SessionHandler userHandler, final IPropertiesConnection properties) {
        if (null == properties) {
            throw new NullPointerException("Properties " + "connection");
        }
        if (null == userHandler) {
            throw new NullPointerException("Connection " + "Handler ");
        }
        if (null == filter) {
            throw new NullPointerException("Connection " + "Filter ");
        }

        PlainSession session;
        // The session type depends only on the runtime type of the cloned properties.
        if (properties instanceof IPropertiesConnectionSecure) {
            session = new SecureSession(filter, userHandler, properties);
        } else {
            session = new PlainSession(filter, userHandler, properties);
        }
        return session;
    }

    /**
     * Encoder that turns outgoing raw data into a buffer.
     */
    public static class IoEncoderDummy extends ProtocolEncoder {

        @Override
        public void encode(ISession session, Object message, WriteBufferCodec out) throws Exception {
            final ByteBuffer messageBuff;
            // byte[] and IPacketOutRaw data are copied into a new buffer and flipped, so a 5-byte
            // array becomes a buffer with position 0 and limit 5.
            if (message instanceof byte[]) {
              final byte[] b = (byte[])message;
              messageBuff = ByteBuffer.allocate(b.length);
              messageBuff.put(b);
              messageBuff.flip();
            }
            else if (message instanceof IPacketOutRaw) {
              IPacketOutRaw raw = (IPacketOutRaw)message;
              final byte[] b = raw.getData();
              messageBuff = ByteBuffer.allocate(b.length);
              messageBuff.put(b);
              messageBuff.flip();
            }
            else if (message instanceof ByteBuffer) {
              // An existing ByteBuffer is written as is, without a copy or a flip, so the caller
              // must have positioned it for reading.
              messageBuff = (ByteBuffer) message;
            }
            else {
              throw new IllegalArgumentException("outgoing messgae has invalid format " + message);
            }
            out.write(messageBuff);
        }
    }

    /**
     * Wrapper class to handle the incoming packet.
     */
    public static class PacketDecoder extends DecoderProtocolCumulative {

        private final IDecoderPacket decoder;

        public PacketDecoder(IDecoderPacket decoder) {
            this.decoder = decoder;
        }

        @Override
        protected boolean doDecode(ISession session, ByteBuffer in, DecoderProtocolOutput out) throws Exception {
            // Decodes as many packets as the input holds. For example, with 10 bytes where the
            // first 6 form a packet and the last 4 do not, one packet is written, the position
            // returns to 6 and false is returned.
            while (in.hasRemaining()) {
                // The mark records where the current packet starts, so a partial or failed decode
                // can rewind to it.
                in.mark();
                try {
                    IPacketIn p = decoder.receiveData(in);
                    if (null != p) {
                        out.write(p);
                    } else {
                        // A null result means the packet is incomplete: no bytes are consumed, and
                        // false tells the cumulative base class to stop decoding.
                        in.reset();
                        return false;
                    }
                } catch (Exception e) {
                    // Rewinds before rethrowing, so the bytes of the failed packet are left
                    // unconsumed.
                    in.reset();
                    throw e;
                }
            }
            // Reached only when every byte has been consumed by whole packets.
            return true;
        }
    }

    /**
     * Session bound to a connection's properties; wraps the current I/O session.
     */
    static class PlainSession implements ISessionSimple
    {
      public static final boolean enabled = true;

      private final IFilter filter;
      private boolean nonBlocking = false;
      protected final IPropertiesConnection connection; //visible to SecureSession
      
      private final SessionHandler handler;

      // session info
      private ISession session;
      private IFutureConnect connectFuture;
      /**
       * Guards session, which is written by event callbacks on pool threads and read by user
       * calls.
       */
      private final Object lock;
      
      ISession currentSession() { return session; }
      
      /**
       * The codec filter is appended at most once per ISession, keyed by filterAtomName. That
       * makes the repeated calls from the SessionHandler's created, opened, received and closed
       * events harmless.
       */
      void setSession(ISession incomming) {
        synchronized (lock) {
          IChainFilter f = incomming.getFilterChain();
          if (!f.contains(filterAtomName)) {
            f.addLast(filterAtomName, filter);
          }
          session = incomming;
        }
      }
      
      //constant
      private static final String filterAtomName = PacketDecoder.class.getName() + ".FilterRecognizerAtom";

      private PlainSession(final IFilter filter, final SessionHandler handler, IPropertiesConnection properties) {
        this.filter = filter;
        connection = properties;
        this.handler = handler;
        this.lock = new Object();
        this.handler.setSimpleSession(this);
      }

      /**
       * Connects to the host (non-blocking operation).
       */
      public void connectNonBlock() throws UnknownHostException {
        // Returns right away; the listener stores the session, or reports a failure, once the
        // connect completes.
        connectFuture = FactorySession.connect(handler, connection);
        nonBlocking = true;
        connectFuture.addListener(new ConnectListener(this, handler));
      }

      private static class ConnectListener implements IoFutureListener {
        private final SessionHandler handler;
        private final PlainSession session;

        public ConnectListener(PlainSession s, SessionHandler h) {
          handler = h;
          session = s;
        }

        @Override
        public void operationComplete(IFuture future) {
          try {
            // getSession throws when the connect failed; that failure goes to the user handler's
            // caughtException instead of to the caller.
            ISession i = future.getSession();
            session.setSession(i);
          }
          catch(RuntimeIOException e) {
            // A RuntimeIOException is unwrapped to its cause. Any exception thrown by the handler
            // is ignored so that it cannot escape the future's callback.
            try { handler.handleFailure(e.getCause()); } catch(Exception e1) { }
          }
          catch (Throwable e1) {
            try { handler.handleFailure(e1); } catch(Exception e2) { }
          }
        }
      }

      // get the current open session
      private ISession requireSession() throws RuntimeIOException, IllegalStateException
      {
        // The session is read under the lock, and the call on it happens after the lock is
        // released.
        ISession s;
        synchronized (lock) {
          s =session;
          if(s == null) { throw new RuntimeIOException("Not connected to the host: " + connection); }
        }
        return s;
      }

      // get the current open session
      protected ISession getConnectedSession() throws IOException
      {
        try {
          return requireSession();
        }
        catch(RuntimeIOException e) {
          // Converts the unchecked "not connected" error into the checked IOException that callers
          // of write expect.
          throw IOExceptionEx.createIOException(e);
        }
        catch(IllegalStateException e) {
          throw IOExceptionEx.createIOException(e);
        }
      }
      
      /**
       * Connects to the host (blocking operation).
       */
      public void connect() throws IOException {
        connectFuture = FactorySession.connect(handler, connection);
        nonBlocking = false;
        // Blocks until the connect finishes; failures show up in the getSession call below.
        connectFuture.join();
        try {
          ISession s = connectFuture.getSession();
          setSession(s);
          // Only the blocking connect registers this listener, which clears session when the
          // connection closes; isConnected then reports false.
          session.getCloseFuture().addListener(new IoFutureListener() {
            @Override
            public void operationComplete(IFuture future) {
              synchronized (lock) {
                session = null;
              }
            }
          });
        } catch (RuntimeIOException ex) {
          StringBuffer sb = new StringBuffer();
          sb.append(connection.getHostName()).append(":").append(connection.getPort());
          sb.append(", timeout=");
          // A timeout of -1 is labelled explicitly and shown next to the formatted default, for
          // example "host:port, timeout=(-1, Default=...)".
          if (connection.getTimeOutMs() == -1) {
            sb.append("(-1, Default=");
            sb.append(TimeoutFormatter.format(connection.getTimeOutMs())).append(")");
          } else {
            sb.append(TimeoutFormatter.format(connection.getTimeOutMs()));
          }
          throw IOExceptionEx.createIOException( sb.toString(), ex);
        }
      }

      @Override
      public Object setAttribute(String key, Object value) { return requireSession().setAttribute(key, value); }

      @Override
      public Object removeAttribute(String key) { return requireSession().removeAttribute(key); }

      @Override
      public Object getAttribute(String key) { return requireSession().getAttribute(key); }

      @Override
      public void setReadTimeOut(int timeoutMilliseconds) { requireSession().setIdleTime(IdleStatus.READER_IDLE, timeoutMilliseconds); }

      @Override
      public void setTrafficMask(TrafficMask mask) { requireSession().setTrafficMask(mask); }

      @Override
      public TrafficMask getTrafficMask() { return requireSession().getTrafficMask(); }

      /**
       * Divides by 1000 with integer division, so 2500 becomes 2 and anything under 1000 becomes
       * 0.
       */
      @Override
      public void setWriteTimeOut(int timeout) { requireSession().setWriteTimeout(timeout / 1000); }

      // rethrows a failed connect attempt as an IOException
      private void checkConnected() throws IOException {
        // A failed connect makes getSession() throw, so writes report that cause instead of "Not
        // connected". The handler may write from sessionOpened before connect() has stored the
        // future; the session is open then.
        try { if (null != connectFuture) connectFuture.getSession(); }
        catch(RuntimeIOException e) {
          throw IOExceptionEx.createIOException(e);
        }
      }

      @Override
      public void write(final IPacketOut message) throws IOException
      {
        checkConnected();
        writeAsync(message);
      }
      
      @Override
      public void writeBlock(final IPacketOut message) throws IOException {
        checkConnected();
        // Waits with no time limit for the write future to complete.
        writeAsync(message).join();
      }

      private IFutureWrite writeAsync(final IPacketOut message) throws IOException {
        ISession session = getConnectedSession();
        return session.write(message);
      }
      @Override
      public boolean writeBlock(final IPacketOut w, long timeout) throws IOException {
        checkConnected();
        IFutureWrite f = writeAsync(w);
        // Returns whatever the write future's join(timeout) reports, letting the caller see
        // whether the write finished in time.
        return f.join(timeout);
      }

      @Override
      public boolean isConnected()
      {
        ISession s;
        synchronized (lock) { s = session; }
        // A session that is still set but already closing counts as disconnected.
        if(s!=null) {
          return ! s.isClosing();
        }
        return false;
      }

      @Override
      public void close() {
        ISession s2close;
        // Takes a snapshot under the lock and closes outside it, so close listeners that
        // synchronize on the same lock are not blocked while this lock is held.
        synchronized (lock) {
          s2close = session;
        }
        if( s2close !=null) {
          s2close.close();
        }
      }

      @Override
      public void closeBlock() {
        ISession s2close;
        synchronized (lock) {
          s2close = session;
        }
        if( s2close !=null)
        {
          IFutureClose closeFuture = s2close.close();
          // Joins only when a close future exists and has not already completed.
          if (null != closeFuture && !closeFuture.isClosed())
          {
            closeFuture.join(); // wait here to closed completely
          }
          synchronized (lock) {
            // Cleared only after the close has finished, so isConnected and the forwarding methods
            // see the old session until then.
            session = null;
          }
        }
      }

      @Override
      public String toString(){
        StringBuilder sb = new StringBuilder();
        sb.append("Session {, Properties Connection=").append(connection);
        sb.append(", connected=") .append(isConnected()) .append('}') ;
        return sb.toString();
      }

    }// PlainSession

    /**
     * Session that adds an SSL filter on handshake.
     */
    static class SecureSession extends PlainSession implements ISessionSecure {

        private static final String sslFilterName = "SSLSessionImpl.SSLFilter";

        private SecureSession(final IFilter filter, SessionHandler userHandler, IPropertiesConnection properties) {
            super(filter, userHandler, properties);
        }

        private void addSslFilter() throws IOException {
            ISession s = getConnectedSession();
            // getConnectedSession already throws when no session is set, so this null check is a
            // further guard.
            if(s==null) throw new ClosedChannelException();
            SslFilter sslFilter = new SslFilter(
                    ((IPropertiesConnectionSecure) connection).getSLLContext(),
                    connection.getHostName(), connection.getPort());
            // Client mode with the configured host and port; addFirst puts TLS below every other
            // filter, next to the socket.
            sslFilter.setClientMode(true);
            s.getFilterChain().addFirst(sslFilterName, sslFilter);
        }

        @Override
        public void startHandshake() throws IOException {
            // Only installs the filter; the handshake itself runs inside the SSL filter on the
            // live session.
            addSslFilter();
        }

        @Override
        public void close() {
            // Removes the SSL filter before closing, and removeIfExist makes a repeated close
            // harmless.
            removeSslFilter();
            super.close();
        }

        private void removeSslFilter()
        {
          ISession s2close = currentSession();
          if(s2close != null) s2close.getFilterChain().removeIfExist(sslFilterName);
        }

        @Override
        public void closeBlock()
        {
          removeSslFilter();
          super.closeBlock();
        }
    }

    /**
     * Forwards I/O events to the user's packet handler.
     */
    static private class SessionHandler extends IAdapterHandler {

        private final IHandlerPacket userHandler;
        /**
         * Set when a session closes and consumed by the next sessionCreated, so the saved state
         * carries over a reconnect.
         */
        SessionCloseState closeState = null;
        private ISessionSimple session;

        private SessionHandler(IHandlerPacket userHandler) {
            this.userHandler = userHandler;
        }

        public void setSimpleSession(ISessionSimple s){
          session =s;
        }

        // method to create session
        @Override
        public void sessionCreated(ISession incoming) throws Exception {
            // Restores the state saved at the previous close into the new ISession, then clears it
            // so it is applied only once.
            if (null != closeState) {
                closeState.restore(incoming);
                closeState = null;
            }
            ((PlainSession)session).setSession(incoming);
            userHandler.createSession(session);
        }

        @Override
        public void sessionOpened(ISession incoming) throws Exception {
            ((PlainSession)session).setSession(incoming);
            userHandler.openSession(session);
        }

        @Override
        public void sessionClosed(ISession incoming) throws Exception {
            // Saves the state of the closing ISession before the user handler is told, so it can
            // be restored into a later session.
            closeState = new SessionCloseState();
            closeState.save(incoming);
            ((PlainSession)session).setSession(incoming);
            userHandler.closeSession(session);
        }

        @Override
        public void sessionIdle(ISession incoming, IdleStatus status) throws Exception {
          // Raises a timeout only when the idle direction is enabled in the traffic mask. If reads
          // are suspended through setTrafficMask, a reader-idle event does not count as a timeout.
          if (status == IdleStatus.READER_IDLE && incoming.getTrafficMask().isReadable()) {
            throw new SocketTimeoutException("Read timeout");
          } else if (status == IdleStatus.WRITER_IDLE && incoming.getTrafficMask().isWritable()) {
            throw new SocketTimeoutException("Write timeout");
          }
        }

        @Override
        public void exceptionCaught(ISession incoming, Throwable cause) throws Exception {
          // Reports against the PlainSession wrapper rather than the raw ISession, the same as the
          // other user callbacks.
          userHandler.caughtException(session, cause);
        }

        @Override
        public void messageReceived(ISession incoming, Object message) throws Exception {
            ((PlainSession)session).setSession(incoming);
            userHandler.receivePacket(session, (IPacketIn) message);
        }

        /**
         * Called by ConnectListener when a non-blocking connect fails; the user sees it as a
         * caught exception.
         */
        public void handleFailure(Throwable t) throws Exception {
          userHandler.caughtException(session, t);
        }
    }

}

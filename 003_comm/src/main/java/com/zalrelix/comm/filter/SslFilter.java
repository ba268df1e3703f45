/*
 * Keeps one Handler per session, stored under an attribute key unique to this filter instance and
 * created lazily by handlerOf under the session's lock. Received ByteBuffers are appended to the
 * handler's network buffer, and drive runs the SSLEngine over them. Written ByteBuffers are
 * wrapped into EncryptedBuffer objects that remember the original, so messageSent can report the
 * user's buffer and hide handshake and closing records. Messages that are not ByteBuffers pass
 * through unchanged in both directions.
 */
package com.zalrelix.comm.filter;

import com.zalrelix.comm.common.ByteBuffer;
import com.zalrelix.comm.common.FilterAdapter;
import com.zalrelix.comm.common.IChainFilter;
import com.zalrelix.comm.common.ISession;
import com.zalrelix.comm.common.support.DefaultFuture;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

/**
 * TLS/SSL over a session. Added to a session, it starts the handshake (in client mode), then
 * decrypts what is received and encrypts what is written. Writes made before the handshake is
 * done wait for it. If the session has the {@link #NOTIFY_ATTRIBUTE}, the filters after this one
 * receive {@link #SESSION_SECURED} once the handshake is done.
 */
public class SslFilter extends FilterAdapter {
    /**
     * Session attribute asking to be told when the session is secured.
     */
    public static final String NOTIFY_ATTRIBUTE = SslFilter.class.getName() + ".useNotification";

    /**
     * Session attribute holding the {@link SSLSession} once the handshake is done.
     */
    public static final String SSL_SESSION = ISession.PERS_SESSION_PREFIX + SslFilter.class.getName() + ".session";

    /**
     * The constructor is private, so these two objects are the only instances, and receivers can
     * compare them by identity.
     */
    public static final SslMessage SESSION_SECURED = new SslMessage("SESSION_SECURED");
    public static final SslMessage SESSION_UNSECURED = new SslMessage("SESSION_UNSECURED");

    private final SSLContext sslContext;
    private final String peerHost;
    private final int peerPort;
    /**
     * Read when a handler is created and in onPostAdd, so changing it affects only sessions whose
     * handler is made afterwards.
     */
    private boolean clientMode = false;
    /**
     * The identity hash in the key lets two SslFilter instances on one session keep separate
     * handlers.
     */
    private final String handlerKey = ISession.PERS_SESSION_PREFIX + SslFilter.class.getName() + ".handler." + System.identityHashCode(this);

    public SslFilter(SSLContext sslContext) {
        this(sslContext, null, -1);
    }

    public SslFilter(SSLContext sslContext, String peerHost, int peerPort) {
        if (null == sslContext) {
            throw new NullPointerException("sslContext");
        }
        this.sslContext = sslContext;
        this.peerHost = peerHost;
        this.peerPort = peerPort;
    }

    public void setClientMode(boolean clientMode) {
        this.clientMode = clientMode;
    }

    /**
     * @return the TLS/SSL session of a secured session, or null
     */
    public static SSLSession getSslSession(ISession session) {
        // Null until a handshake on this session has completed through this filter.
        return (SSLSession) session.getAttribute(SSL_SESSION);
    }

    /**
     * @return true while this filter encrypts the session's traffic
     */
    public boolean isSslStarted(ISession session) {
        Handler h = (Handler) session.getAttribute(handlerKey);
        // True from handler creation, before the handshake ends, until the engine reports its
        // outbound side done.
        return null != h && !h.engine.isOutboundDone();
    }

    private Handler handlerOf(ISession session) throws SSLException {
        // Locking the session makes the check and the creation one step, so concurrent events on a
        // session create only one engine.
        synchronized (session) {
            Handler h = (Handler) session.getAttribute(handlerKey);
            if (null == h) {
                // When a peer host is given, the engine gets the host and port as its advisory
                // peer details; otherwise it has none.
                SSLEngine engine = null != peerHost ? sslContext.createSSLEngine(peerHost, peerPort) : sslContext.createSSLEngine();
                engine.setUseClientMode(clientMode);
                h = new Handler(engine);
                session.setAttribute(handlerKey, h);
                // beginHandshake only sets the engine's state; no bytes flow until drive or wrap
                // run.
                engine.beginHandshake();
            }
            return h;
        }
    }

    @Override
    public void onPostAdd(IChainFilter parent, String name, MessageSink nextFilter) throws Exception {
        ISession session = parent.getSession();
        Handler h = handlerOf(session);
        // Only a client speaks first; a server-mode handler waits for the peer's first record,
        // which arrives through messageReceived.
        if (clientMode) {
            h.handshake(nextFilter, session);
        }
    }

    @Override
    public void onPostRemove(IChainFilter parent, String name, MessageSink nextFilter) throws Exception {
        // The engine is not closed here; a closing record is sent only by filterClose.
        parent.getSession().removeAttribute(handlerKey);
    }

    @Override
    public void sessionCreated(MessageSink nextFilter, ISession session) throws Exception {
        handlerOf(session);
        nextFilter.sessionCreated(session);
    }

    @Override
    public void sessionClosed(MessageSink nextFilter, ISession session) throws Exception {
        session.removeAttribute(handlerKey);
        nextFilter.sessionClosed(session);
    }

    @Override
    public void messageReceived(MessageSink nextFilter, ISession session, Object message) throws Exception {
        if (!(message instanceof ByteBuffer)) {
            nextFilter.messageReceived(session, message);
            return;
        }
        handlerOf(session).receive(nextFilter, session, (ByteBuffer) message);
    }

    @Override
    public void messageSent(MessageSink nextFilter, ISession session, Object message) throws Exception {
        // An EncryptedBuffer without an original carries handshake or closing records that no
        // upper filter wrote, so its sent event is dropped; otherwise the user's unencrypted
        // buffer is reported instead of the ciphertext.
        if (message instanceof EncryptedBuffer) {
            Object original = ((EncryptedBuffer) message).original;
            if (null != original) {
                nextFilter.messageSent(session, original);
            }
            return;
        }
        nextFilter.messageSent(session, message);
    }

    @Override
    public void filterWrite(MessageSink nextFilter, ISession session, WriteRequest writeRequest) throws Exception {
        if (!(writeRequest.getMessage() instanceof ByteBuffer)) {
            nextFilter.filterWrite(session, writeRequest);
            return;
        }
        handlerOf(session).write(nextFilter, session, writeRequest);
    }

    @Override
    public void filterClose(MessageSink nextFilter, ISession session) throws Exception {
        Handler h = (Handler) session.getAttribute(handlerKey);
        // A closing record is attempted only on a connected session that has a handler.
        if (null != h && session.isConnected()) {
            try {
                h.closeOutbound(nextFilter, session);
            } catch (SSLException e) {
                // the session closes anyway
            }
        }
        nextFilter.filterClose(session);
    }

    /**
     * Event that a secured session passes to the filters after the SSL filter.
     */
    public static final class SslMessage {
        private final String name;

        private SslMessage(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Encrypted bytes of a written buffer, or of the handshake if there is no original.
     */
    private static final class EncryptedBuffer extends ByteBuffer {
        final Object original;

        EncryptedBuffer(java.nio.ByteBuffer data, Object original) {
            super(data);
            this.original = original;
        }
    }

    /**
     * The TLS/SSL state of one session.
     */
    private static final class Handler {
        final SSLEngine engine;
        /**
         * netIn holds received ciphertext and stays in write mode between calls, its position
         * marking the end of unread bytes; appIn takes the plaintext of one unwrap, and netOut
         * takes the output of one wrap.
         */
        private java.nio.ByteBuffer netIn;
        private java.nio.ByteBuffer appIn;
        private java.nio.ByteBuffer netOut;
        /**
         * Writes made before the handshake ends, kept in arrival order until onHandshakeDone
         * flushes them.
         */
        private final LinkedList<WriteRequest> pending = new LinkedList<WriteRequest>();
        /**
         * Set once and never reset, so writes are queued only during the first handshake.
         */
        private boolean handshakeDone = false;

        Handler(SSLEngine engine) {
            this.engine = engine;
            SSLSession s = engine.getSession();
            netIn = java.nio.ByteBuffer.allocate(s.getPacketBufferSize());
            appIn = java.nio.ByteBuffer.allocate(s.getApplicationBufferSize());
            netOut = java.nio.ByteBuffer.allocate(s.getPacketBufferSize());
        }

        synchronized void handshake(MessageSink next, ISession session) throws SSLException {
            List<java.nio.ByteBuffer> appData = new ArrayList<java.nio.ByteBuffer>();
            boolean secured = drive(next, session, appData);
            // Runs under the handler lock because the method is synchronized, unlike receive,
            // which delivers after releasing it.
            deliver(next, session, appData, secured);
        }

        void receive(MessageSink next, ISession session, ByteBuffer data) throws SSLException {
            List<java.nio.ByteBuffer> appData = new ArrayList<java.nio.ByteBuffer>();
            boolean secured;
            synchronized (this) {
                java.nio.ByteBuffer in = data.buf();
                // Grows netIn so the new bytes fit with one spare packet: with 16000 unread bytes,
                // 2000 arriving and a packet size of 16709, the new buffer holds 34709.
                if (netIn.remaining() < in.remaining()) {
                    java.nio.ByteBuffer nb = java.nio.ByteBuffer.allocate(netIn.position() + in.remaining() + engine.getSession().getPacketBufferSize());
                    netIn.flip();
                    nb.put(netIn);
                    netIn = nb;
                }
                netIn.put(in);
                secured = drive(next, session, appData);
            }
            // Delivery happens outside the lock, so the next filters run without holding this
            // handler.
            deliver(next, session, appData, secured);
        }

        private void deliver(MessageSink next, ISession session, List<java.nio.ByteBuffer> appData, boolean secured) {
            if (secured) {
                // SSL_SESSION is stored on every secured session; the SESSION_SECURED event goes
                // out before any plaintext from the same call.
                session.setAttribute(SSL_SESSION, engine.getSession());
                if (session.containsAttribute(NOTIFY_ATTRIBUTE)) {
                    next.messageReceived(session, SESSION_SECURED);
                }
            }
            for (java.nio.ByteBuffer b : appData) {
                next.messageReceived(session, ByteBuffer.wrap(b));
            }
        }

        // runs the engine as far as the received bytes allow; returns true when the handshake
        // finished in this call
        private boolean drive(MessageSink next, ISession session, List<java.nio.ByteBuffer> appData) throws SSLException {
            boolean finished = false;
            for (;;) {
                HandshakeStatus hs = engine.getHandshakeStatus();
                if (hs == HandshakeStatus.NEED_TASK) {
                    Runnable task;
                    // Delegated tasks run on the calling thread, so a slow task holds up this
                    // session's event.
                    while (null != (task = engine.getDelegatedTask())) {
                        task.run();
                    }
                    continue;
                }
                if (hs == HandshakeStatus.NEED_WRAP) {
                    // An empty source makes the engine produce only handshake records; with no
                    // request, they are sent under a fresh future only if any bytes came out.
                    wrap(next, session, java.nio.ByteBuffer.allocate(0), null, null);
                    // The handshake can end on a wrap when this side sends the last handshake
                    // message.
                    if (engine.getHandshakeStatus() == HandshakeStatus.NOT_HANDSHAKING && !handshakeDone) {
                        finished = true;
                        onHandshakeDone(next, session);
                    }
                    // Stops once the outbound side is closed, since further wraps would produce
                    // nothing.
                    if (engine.isOutboundDone()) {
                        break;
                    }
                    continue;
                }
                // NEED_UNWRAP or not handshaking: read what was received
                netIn.flip();
                // netIn was flipped for reading just above; both exits compact it back to write
                // mode, which keeps any partial record at the front for the next receive.
                if (!netIn.hasRemaining()) {
                    netIn.compact();
                    break;
                }
                SSLEngineResult r = engine.unwrap(netIn, appIn);
                netIn.compact();
                // On overflow, unwrap consumed nothing, so appIn grows by one application buffer,
                // keeping its plaintext, and the same bytes are unwrapped again.
                if (r.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW) {
                    java.nio.ByteBuffer nb = java.nio.ByteBuffer.allocate(appIn.capacity() + engine.getSession().getApplicationBufferSize());
                    appIn.flip();
                    nb.put(appIn);
                    appIn = nb;
                    continue;
                }
                // Plaintext is copied out so appIn can be reused; each unwrap's output becomes a
                // separate message for the next filter.
                if (appIn.position() > 0) {
                    appIn.flip();
                    java.nio.ByteBuffer copy = java.nio.ByteBuffer.allocate(appIn.remaining());
                    copy.put(appIn);
                    copy.flip();
                    appData.add(copy);
                    appIn.clear();
                }
                // FINISHED appears only in the result of the call that ended the handshake, so it
                // is checked here rather than through getHandshakeStatus.
                if (r.getHandshakeStatus() == HandshakeStatus.FINISHED && !handshakeDone) {
                    finished = true;
                    onHandshakeDone(next, session);
                }
                // Underflow means only part of a record is buffered, so the rest must arrive
                // first; CLOSED means the inbound side is closed.
                if (r.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW || r.getStatus() == SSLEngineResult.Status.CLOSED) {
                    break;
                }
                // Guards against spinning when the engine wants more input but took and gave
                // nothing.
                if (r.bytesConsumed() == 0 && r.bytesProduced() == 0 && engine.getHandshakeStatus() == HandshakeStatus.NEED_UNWRAP) {
                    break;
                }
            }
            // Catches a handshake that ended without a FINISHED result being seen in this call,
            // provided the engine's session is valid and inbound is still open.
            if (!handshakeDone && engine.getHandshakeStatus() == HandshakeStatus.NOT_HANDSHAKING && engine.getSession().isValid()
                && !engine.isInboundDone()) {
                finished = true;
                onHandshakeDone(next, session);
            }
            return finished;
        }

        private void onHandshakeDone(MessageSink next, ISession session) throws SSLException {
            handshakeDone = true;
            // Pending writes are encrypted in arrival order before drive returns, and write holds
            // the same lock, so no new write can overtake them.
            while (!pending.isEmpty()) {
                encrypt(next, session, pending.removeFirst());
            }
        }

        synchronized void write(MessageSink next, ISession session, WriteRequest request) throws SSLException {
            if (!handshakeDone) {
                pending.add(request);
                return;
            }
            encrypt(next, session, request);
        }

        private void encrypt(MessageSink next, ISession session, WriteRequest request) throws SSLException {
            ByteBuffer src = (ByteBuffer) request.getMessage();
            // wrap consumes the underlying NIO buffer and advances its position; the wrapper
            // object itself goes along as the original for messageSent.
            wrap(next, session, src.buf(), request, src);
        }

        synchronized void closeOutbound(MessageSink next, ISession session) throws SSLException {
            engine.closeOutbound();
            // Keeps wrapping until the closing record is out, stopping early if a wrap produces
            // nothing.
            while (!engine.isOutboundDone()) {
                if (!wrap(next, session, java.nio.ByteBuffer.allocate(0), null, null)) {
                    break;
                }
            }
        }

        // encrypts all of src and writes it on; returns false if nothing was produced
        private boolean wrap(MessageSink next, ISession session, java.nio.ByteBuffer src, WriteRequest request, Object original)
            throws SSLException {
            netOut.clear();
            boolean produced = false;
            do {
                SSLEngineResult r = engine.wrap(src, netOut);
                if (r.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW) {
                    // Grows netOut by one packet size and keeps the bytes already produced in it.
                    java.nio.ByteBuffer nb = java.nio.ByteBuffer.allocate(netOut.capacity() + engine.getSession().getPacketBufferSize());
                    netOut.flip();
                    nb.put(netOut);
                    netOut = nb;
                    continue;
                }
                if (r.bytesProduced() > 0) {
                    produced = true;
                }
                // Stops when the engine is closed or made no progress, so the loop cannot spin.
                if (r.getStatus() == SSLEngineResult.Status.CLOSED || (r.bytesConsumed() == 0 && r.bytesProduced() == 0)) {
                    break;
                }
                if (r.getHandshakeStatus() == HandshakeStatus.NEED_TASK) {
                    Runnable task;
                    while (null != (task = engine.getDelegatedTask())) {
                        task.run();
                    }
                }
            } while (src.hasRemaining());
            netOut.flip();
            // The output is copied into an exactly sized buffer so netOut can be reused by the
            // next wrap.
            java.nio.ByteBuffer out = java.nio.ByteBuffer.allocate(netOut.remaining());
            out.put(netOut);
            out.flip();
            netOut.clear();
            // A user write keeps its own future and is passed on even when empty; internal records
            // get a new future that nothing waits on and are skipped when empty.
            if (null != request) {
                next.filterWrite(session, new WriteRequest(new EncryptedBuffer(out, original), request.getFuture()));
            } else if (out.hasRemaining()) {
                next.filterWrite(session, new WriteRequest(new EncryptedBuffer(out, null), new DefaultFuture(session)));
            }
            return produced;
        }
    }
}

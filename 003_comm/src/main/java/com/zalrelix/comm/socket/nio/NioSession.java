/*
 * Runs one TCP session in the thread that calls run. That thread applies socket options, fires the
 * created and opened events, then reads the channel in a loop and passes each read through the
 * filter chain from head to tail. Writes start at the tail and reach the head's doWrite. doWrite
 * writes at once in the caller's thread or, while writing is suspended or earlier writes wait,
 * queues the request for setTrafficMask to flush. Closing only closes the channel; the read loop
 * then ends and closeChannel fires the closed event once. AcceptorProcessor's timer calls
 * checkIdle. State is shared across threads through the volatile closing flag and the monitors
 * writeLock, maskLock and attributes.
 */
package com.zalrelix.comm.socket.nio;

import com.zalrelix.comm.common.ByteBuffer;
import com.zalrelix.comm.common.ExceptionLogger;
import com.zalrelix.comm.common.FilterAdapter;
import com.zalrelix.comm.common.IChainFilter;
import com.zalrelix.comm.common.IConfigService;
import com.zalrelix.comm.common.IConfigSession;
import com.zalrelix.comm.common.IFilter;
import com.zalrelix.comm.common.IFutureClose;
import com.zalrelix.comm.common.IFutureConnect;
import com.zalrelix.comm.common.IFutureWrite;
import com.zalrelix.comm.common.IHandler;
import com.zalrelix.comm.common.IService;
import com.zalrelix.comm.common.ISession;
import com.zalrelix.comm.common.IdleStatus;
import com.zalrelix.comm.common.TrafficMask;
import com.zalrelix.comm.common.TransportType;
import com.zalrelix.comm.common.support.AbstractService;
import com.zalrelix.comm.common.support.DefaultFuture;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A TCP session over a socket channel. Its processor reads the channel in a thread of its own and
 * hands what it reads to the filter chain; writes go to the channel in the writer's thread, held
 * back while writing is suspended.
 */
public class NioSession implements ISession {
    /**
     * Attribute that, set to an {@link IdleStatus}, makes the next resume of writing report that
     * idle status at once, so a handler waiting for an idle event to write can go on.
     */
    public static final String FORCE_IDLE_ATTR = "private.force.wakeup.session.selecotor";

    private final IService service;
    private final AcceptorProcessor processor;
    private final AbstractService.ListenerSupport listenerSupport;
    private final IConfigService config;
    private final SocketChannel channel;
    private final IHandler handler;
    private final SocketAddress serviceAddress;
    private final SocketAddress localAddress;
    private final SocketAddress remoteAddress;
    private final boolean connectorSide;
    private final Chain chain;

    private final Map<String, Object> attributes = new HashMap<String, Object>();
    private Object attachment;
    private final DefaultFuture closeFuture;
    /**
     * Set by doClose or closeChannel and never cleared. The read loop, writes and idle checks all
     * stop on it.
     */
    private volatile boolean closing = false;
    /**
     * Lets closeChannel's cleanup and events run once, even when it is reached more than once.
     */
    private final AtomicBoolean closedFired = new AtomicBoolean(false);

    /**
     * Guards heldWrites, flushing, the write counters and each write to the channel, so bytes of
     * two requests never interleave.
     */
    private final Object writeLock = new Object();
    /**
     * Write requests held while writing is suspended, kept in arrival order.
     */
    private final LinkedList<IFilter.WriteRequest> heldWrites = new LinkedList<IFilter.WriteRequest>();
    private boolean flushing; // a thread is writing held requests; guarded by writeLock
    /**
     * The monitor the read loop waits on while reading is suspended. setTrafficMask and the close
     * paths notify it.
     */
    private final Object maskLock = new Object();
    private volatile TrafficMask trafficMask = TrafficMask.ALL;

    private final long creationTime = System.currentTimeMillis();
    private volatile long lastReadTime = creationTime;
    private volatile long lastWriteTime = creationTime;
    private volatile long readBytes, writtenBytes, readMessages, writtenMessages, writtenWriteRequests;
    private volatile int scheduledWriteRequests, scheduledWriteBytes;
    /**
     * In seconds: getWriteTimeoutInMillis multiplies by 1000.
     */
    private int writeTimeout = 60;
    /**
     * Indexed by IdleStatus ordinal. checkIdle compares these values with millisecond differences,
     * so 1000 means one second, and 0 switches that status off.
     */
    private final int[] idleTime = new int[3];
    /**
     * Idle events fired since the last I/O of the matching kind; reads and writes reset it.
     */
    private final int[] idleCount = new int[3];
    /**
     * When each status last fired, or was last reset; the next check measures from it.
     */
    private final long[] lastIdleTime = new long[3];

    public NioSession(IService service, AcceptorProcessor processor, AbstractService.ListenerSupport listenerSupport,
            IConfigService config, SocketChannel channel, IHandler handler, SocketAddress serviceAddress) {
        // Sessions made through this constructor report themselves as not on the connector side
        // when destroyed.
        this(service, processor, listenerSupport, config, channel, handler, serviceAddress, false);
    }

    NioSession(IService service, AcceptorProcessor processor, AbstractService.ListenerSupport listenerSupport,
            IConfigService config, SocketChannel channel, IHandler handler, SocketAddress serviceAddress, boolean connectorSide) {
        this.service = service;
        this.processor = processor;
        this.listenerSupport = listenerSupport;
        this.config = config;
        this.channel = channel;
        this.handler = handler;
        this.serviceAddress = serviceAddress;
        this.connectorSide = connectorSide;
        Socket s = channel.socket();
        // The addresses are read once, so the getters never touch the socket again, even after
        // close.
        this.localAddress = s.getLocalSocketAddress();
        this.remoteAddress = s.getRemoteSocketAddress();
        this.closeFuture = new DefaultFuture(this);
        this.chain = new Chain();
        // Idle clocks start at creation, so a session that never does any I/O goes idle one idle
        // time after it was made.
        for (int i = 0; i < 3; i++) {
            lastIdleTime[i] = creationTime;
        }
    }

    public AcceptorProcessor getProcessor() {
        return processor;
    }

    SocketChannel getChannel() {
        return channel;
    }

    // ------------------------------------------------------------ life cycle

    /**
     * Applies the socket options, tells the chain the session is created and opened, completes
     * the connect future if one is given, then reads until the channel closes.
     */
    void run(IFutureConnect connectFuture) {
        try {
            IConfigSession sc = config.getSessionConfig();
            Socket s = channel.socket();
            s.setTcpNoDelay(sc.isTcpNoDelay());
            s.setKeepAlive(sc.isKeepAlive());
            // A size of zero or less leaves the socket's own buffer size in place.
            if (sc.getReceiveBufferSize() > 0) {
                s.setReceiveBufferSize(sc.getReceiveBufferSize());
            }
            if (sc.getSendBufferSize() > 0) {
                s.setSendBufferSize(sc.getSendBufferSize());
            }
        } catch (IOException e) {
            ExceptionLogger.getInstance().log(e);
        }
        if (null != listenerSupport) {
            listenerSupport.fireSessionCreated(this);
        }
        // Registered before any event fires, so the idle timer covers the session from its first
        // handler call on.
        AcceptorProcessor.register(this);
        chain.fireSessionCreated(this);
        chain.fireSessionOpened(this);
        // The connect future completes only after the opened event, so whoever waits on it gets a
        // session the handler has already seen opened.
        if (null != connectFuture) {
            connectFuture.setSession(this);
        }
        // Blocks the calling thread until the session closes.
        readLoop();
    }

    private void readLoop() {
        // One buffer is reused for every read, so each read is copied into a fresh array before
        // the chain sees it.
        java.nio.ByteBuffer rb = java.nio.ByteBuffer.allocate(8192);
        Throwable failure = null;
        try {
            while (!closing) {
                // Waits here while reading is suspended, and closing is checked again once the
                // wait ends.
                waitReadable();
                if (closing) {
                    break;
                }
                rb.clear();
                int n = channel.read(rb);
                // End of stream leaves the loop and goes on to closeChannel, just as a close does.
                if (n < 0) {
                    break;
                }
                if (n == 0) {
                    continue;
                }
                rb.flip();
                // One message is handed on per read, so message boundaries are not kept: a
                // 100-byte frame may arrive as 60 bytes and then 40.
                byte[] data = new byte[n];
                rb.get(data);
                readBytes += n;
                readMessages++;
                lastReadTime = System.currentTimeMillis();
                // Resetting the counts makes isIdle report false for these statuses after a read.
                idleCount[IdleStatus.READER_IDLE.ordinal()] = 0;
                idleCount[IdleStatus.BOTH_IDLE.ordinal()] = 0;
                chain.fireMessageReceived(this, ByteBuffer.wrap(data));
            }
        } catch (AsynchronousCloseException e) {
            // closed by this side
        } catch (ClosedChannelException e) {
            // closed by this side
        } catch (IOException e) {
            // An I/O error after closing started is taken as the result of this side's close and
            // is not reported.
            if (!closing) {
                failure = e;
            }
        } catch (Throwable t) {
            // Any other throwable, including InterruptedException from the wait, is reported to
            // the chain before closing.
            failure = t;
        }
        if (null != failure) {
            chain.fireExceptionCaught(this, failure);
        }
        // Reached on every way out of the loop, so the channel is closed and the closed event
        // fired.
        closeChannel();
    }

    private void waitReadable() throws InterruptedException {
        synchronized (maskLock) {
            while (!closing && !trafficMask.isReadable()) {
                // The 500 ms timeout makes the loop look at the mask and closing again even
                // without a notify.
                maskLock.wait(500);
            }
        }
    }

    private void closeChannel() {
        // Closing is set and waiters are woken first, so a reader blocked in waitReadable leaves
        // without reading.
        closing = true;
        synchronized (maskLock) {
            maskLock.notifyAll();
        }
        try {
            channel.close();
        } catch (IOException e) {
            ExceptionLogger.getInstance().log(e);
        }
        // Whichever caller wins the flag runs the cleanup; a later call only closes the channel
        // again.
        if (closedFired.compareAndSet(false, true)) {
            AcceptorProcessor.unregister(this);
            List<IFilter.WriteRequest> dropped;
            // Held requests are taken under the lock, but their futures are completed outside it,
            // so future listeners never run while writeLock is held.
            synchronized (writeLock) {
                dropped = new ArrayList<IFilter.WriteRequest>(heldWrites);
                heldWrites.clear();
            }
            for (IFilter.WriteRequest r : dropped) {
                if (null != r.getFuture()) {
                    r.getFuture().setWritten(false);
                }
            }
            // The close future and the destroyed event follow the closed event, even if firing it
            // throws. Anyone waiting on the close future therefore finds the handler already told.
            try {
                chain.fireSessionClosed(this);
            } finally {
                closeFuture.setClosed();
                if (null != listenerSupport) {
                    listenerSupport.fireSessionDestroyed(this, connectorSide);
                }
            }
        }
    }

    // called by the head of the chain
    private void doClose() {
        // Only closes the channel and wakes a waiting reader. The closed event comes later, when
        // the read loop ends and calls closeChannel.
        closing = true;
        synchronized (maskLock) {
            maskLock.notifyAll();
        }
        try {
            channel.close();
        } catch (IOException e) {
            ExceptionLogger.getInstance().log(e);
        }
    }

    // called by the head of the chain
    private void doWrite(IFilter.WriteRequest request) {
        // A request on a closing session fails at once, and nothing is queued.
        if (closing || !channel.isOpen()) {
            if (null != request.getFuture()) {
                request.getFuture().setWritten(false);
            }
            return;
        }
        synchronized (writeLock) {
            // Queues while writing is suspended, while another thread is flushing, or while
            // earlier requests are still held. A new write therefore never overtakes a held one:
            // after suspendWrite, a write A and a later write B leave the socket as A then B.
            if (!trafficMask.isWritable() || flushing || !heldWrites.isEmpty()) {
                heldWrites.add(request);
                scheduledWriteRequests++;
                scheduledWriteBytes += sizeOf(request);
                return;
            }
        }
        writeNow(request);
    }

    private static int sizeOf(IFilter.WriteRequest request) {
        Object m = request.getMessage();
        // Only ByteBuffer messages count toward scheduled bytes; their remaining size is taken
        // when the request is queued or dequeued.
        return (m instanceof ByteBuffer) ? ((ByteBuffer) m).remaining() : 0;
    }

    private void writeNow(IFilter.WriteRequest request) {
        Object message = request.getMessage();
        // Only ByteBuffer messages can reach the socket. Any other object fails its future and is
        // reported as an exception.
        if (!(message instanceof ByteBuffer)) {
            if (null != request.getFuture()) {
                request.getFuture().setWritten(false);
            }
            chain.fireExceptionCaught(this, new IllegalStateException("Cannot write a message of type " + message.getClass().getName()
                + " to the socket; is an encoder missing?"));
            return;
        }
        java.nio.ByteBuffer nb = ((ByteBuffer) message).buf();
        try {
            synchronized (writeLock) {
                // Loops until the buffer is drained, because one channel write may take only part
                // of it; each write moves the buffer's position on.
                while (nb.hasRemaining()) {
                    writtenBytes += channel.write(nb);
                }
                writtenWriteRequests++;
                writtenMessages++;
            }
        } catch (IOException e) {
            if (null != request.getFuture()) {
                request.getFuture().setWritten(false);
            }
            if (!closing) {
                chain.fireExceptionCaught(this, e);
            }
            close();
            return;
        }
        // Times and idle counts change only after a full write, and the future completes before
        // the sent event fires.
        lastWriteTime = System.currentTimeMillis();
        idleCount[IdleStatus.WRITER_IDLE.ordinal()] = 0;
        idleCount[IdleStatus.BOTH_IDLE.ordinal()] = 0;
        if (null != request.getFuture()) {
            request.getFuture().setWritten(true);
        }
        chain.fireMessageSent(this, request);
    }

    private void flushHeldWrites() {
        // The flushing flag lets one thread drain the queue at a time. Another caller returns at
        // once, and doWrite queues behind the drain while the flag is set.
        synchronized (writeLock) {
            if (flushing) {
                return;
            }
            flushing = true;
        }
        try {
            for (;;) {
                IFilter.WriteRequest r;
                synchronized (writeLock) {
                    // Stops when writing is suspended again during the drain, leaving the rest
                    // queued for the next resume.
                    if (!trafficMask.isWritable() || heldWrites.isEmpty()) {
                        flushing = false;
                        return;
                    }
                    // Requests are taken one at a time under the lock but written by writeNow,
                    // which takes the lock itself.
                    r = heldWrites.removeFirst();
                    scheduledWriteRequests--;
                    scheduledWriteBytes -= sizeOf(r);
                }
                writeNow(r);
            }
        } finally {
            // Clears the flag even if writeNow throws, so a later resume can flush again.
            synchronized (writeLock) {
                flushing = false;
            }
        }
    }

    /**
     * Reports the idle statuses whose time has passed; called by the processor's timer.
     */
    void checkIdle(long now) {
        // Once closing has started, no idle events are fired.
        if (closing) {
            return;
        }
        Object forced;
        synchronized (attributes) {
            forced = attributes.get(FORCE_IDLE_ATTR);
            // The forced status is taken only while writing is allowed; otherwise it stays in the
            // attributes for a later tick.
            if (forced instanceof IdleStatus && trafficMask.isWritable()) {
                attributes.remove(FORCE_IDLE_ATTR);
            } else {
                forced = null;
            }
        }
        if (null != forced) {
            // Fired outside the attributes lock, so the handler may change attributes from the
            // event.
            chain.fireSessionIdle(this, (IdleStatus) forced);
        }
        checkIdle(now, IdleStatus.READER_IDLE, lastReadTime);
        checkIdle(now, IdleStatus.WRITER_IDLE, lastWriteTime);
        // Both-idle measures from the later of the last read and the last write.
        checkIdle(now, IdleStatus.BOTH_IDLE, Math.max(lastReadTime, lastWriteTime));
    }

    private void checkIdle(long now, IdleStatus status, long lastIo) {
        int i = status.ordinal();
        int time = idleTime[i];
        // An idle time of zero leaves the status unchecked.
        if (time <= 0) {
            return;
        }
        // Measures from the later of the last I/O and the last event, so the status repeats while
        // the session stays idle. With time 1000 and a read at 0, events come at about 1000, 2000
        // and so on, each time the timer first finds the gap passed.
        if (now - Math.max(lastIo, lastIdleTime[i]) >= time) {
            idleCount[i]++;
            lastIdleTime[i] = now;
            chain.fireSessionIdle(this, status);
        }
    }

    // ------------------------------------------------------------ ISession

    public IService getService() {
        return service;
    }

    public IConfigService getServiceConfig() {
        return config;
    }

    public IHandler getHandler() {
        return handler;
    }

    public IConfigSession getConfig() {
        return config.getSessionConfig();
    }

    public IChainFilter getFilterChain() {
        return chain;
    }

    public IFutureWrite write(Object message) {
        DefaultFuture future = new DefaultFuture(this);
        // On a closing session the future fails at once, and no filter is called.
        if (closing || !channel.isOpen()) {
            future.setWritten(false);
            return future;
        }
        // Enters at the tail and passes toward the head, where doWrite puts it on the socket.
        chain.fireFilterWrite(this, new IFilter.WriteRequest(message, future));
        return future;
    }

    public IFutureClose close() {
        // A second close while closing fires nothing, and every call returns the same close
        // future.
        if (!closing) {
            chain.fireFilterClose(this);
        }
        return closeFuture;
    }

    public Object getAttachment() {
        // The attachment shares the attributes monitor with the attribute map.
        synchronized (attributes) {
            return attachment;
        }
    }

    public Object setAttachment(Object attachment) {
        synchronized (attributes) {
            Object old = this.attachment;
            this.attachment = attachment;
            return old;
        }
    }

    public Object getAttribute(String key) {
        synchronized (attributes) {
            return attributes.get(key);
        }
    }

    public Object setAttribute(String key, Object value) {
        synchronized (attributes) {
            // A null value removes the key, so the map never holds null values.
            if (null == value) {
                return attributes.remove(key);
            }
            return attributes.put(key, value);
        }
    }

    public Object setAttribute(String key) {
        return setAttribute(key, Boolean.TRUE);
    }

    public Object removeAttribute(String key) {
        synchronized (attributes) {
            return attributes.remove(key);
        }
    }

    public boolean containsAttribute(String key) {
        synchronized (attributes) {
            return attributes.containsKey(key);
        }
    }

    public Set<String> getAttributeKeys() {
        synchronized (attributes) {
            // Returns a copy, so callers can iterate it while the map changes.
            return new HashSet<String>(attributes.keySet());
        }
    }

    public TransportType getTransportType() {
        return TransportType.SOCKET;
    }

    public boolean isConnected() {
        return !closing && channel.isOpen() && channel.isConnected();
    }

    public boolean isClosing() {
        return closing || !channel.isOpen();
    }

    public IFutureClose getCloseFuture() {
        return closeFuture;
    }

    public SocketAddress getRemoteAddress() {
        return remoteAddress;
    }

    public SocketAddress getLocalAddress() {
        return localAddress;
    }

    public SocketAddress getServiceAddress() {
        return serviceAddress;
    }

    public int getIdleTime(IdleStatus status) {
        return idleTime[status.ordinal()];
    }

    public long getIdleTimeInMillis(IdleStatus status) {
        return idleTime[status.ordinal()];
    }

    public void setIdleTime(IdleStatus status, int idleTime) {
        if (idleTime < 0) {
            throw new IllegalArgumentException("Illegal idle time: " + idleTime);
        }
        // Changing the idle time resets the count and restarts the clock, so the new time counts
        // from now.
        this.idleTime[status.ordinal()] = idleTime;
        this.idleCount[status.ordinal()] = 0;
        this.lastIdleTime[status.ordinal()] = System.currentTimeMillis();
    }

    public int getWriteTimeout() {
        return writeTimeout;
    }

    public long getWriteTimeoutInMillis() {
        return writeTimeout * 1000L;
    }

    public void setWriteTimeout(int writeTimeout) {
        if (writeTimeout < 0) {
            throw new IllegalArgumentException("Illegal write timeout: " + writeTimeout);
        }
        this.writeTimeout = writeTimeout;
    }

    public TrafficMask getTrafficMask() {
        return trafficMask;
    }

    public void setTrafficMask(TrafficMask trafficMask) {
        if (null == trafficMask) {
            throw new NullPointerException("trafficMask");
        }
        // The change is made under maskLock with a notify, so a reader waiting in waitReadable
        // sees it at once.
        synchronized (maskLock) {
            this.trafficMask = trafficMask;
            maskLock.notifyAll();
        }
        // Becoming writable drains held writes in this thread. If an idle status was forced, the
        // timer is then asked to check this session without waiting for its next tick.
        if (trafficMask.isWritable()) {
            flushHeldWrites();
            if (containsAttribute(FORCE_IDLE_ATTR)) {
                AcceptorProcessor.checkSoon(this);
            }
        }
    }

    public void suspendRead() {
        // Keeps only the bits shared with WRITE, which clears reading and leaves writing as it
        // was.
        setTrafficMask(getTrafficMask().and(TrafficMask.WRITE));
    }

    public void suspendWrite() {
        setTrafficMask(getTrafficMask().and(TrafficMask.READ));
    }

    public void resumeRead() {
        setTrafficMask(getTrafficMask().or(TrafficMask.READ));
    }

    public void resumeWrite() {
        setTrafficMask(getTrafficMask().or(TrafficMask.WRITE));
    }

    public long getReadBytes() {
        return readBytes;
    }

    public long getWrittenBytes() {
        return writtenBytes;
    }

    public long getReadMessages() {
        return readMessages;
    }

    public long getWrittenMessages() {
        return writtenMessages;
    }

    public long getWrittenWriteRequests() {
        return writtenWriteRequests;
    }

    public int getScheduledWriteRequests() {
        return scheduledWriteRequests;
    }

    public int getScheduledWriteBytes() {
        return scheduledWriteBytes;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public long getLastIoTime() {
        return Math.max(lastReadTime, lastWriteTime);
    }

    public long getLastReadTime() {
        return lastReadTime;
    }

    public long getLastWriteTime() {
        return lastWriteTime;
    }

    public boolean isIdle(IdleStatus status) {
        // True once a status has fired at least once since the last I/O of the matching kind.
        return idleCount[status.ordinal()] > 0;
    }

    public int getIdleCount(IdleStatus status) {
        return idleCount[status.ordinal()];
    }

    public long getLastIdleTime(IdleStatus status) {
        return lastIdleTime[status.ordinal()];
    }

    @Override
    public String toString() {
        return "NioSession[" + localAddress + " -> " + remoteAddress + (closing ? ", closing" : "") + ']';
    }

    // ------------------------------------------------------------ filter chain

    private final class Entry {
        final String name;
        final IFilter filter;
        Entry prev;
        Entry next;
        /**
         * Forwards inbound events to the next entry and outbound writes and closes to the previous
         * one. It reads next and prev when it is called, so it follows later changes to the chain.
         */
        final IFilter.MessageSink sink;

        Entry(String name, IFilter filter) {
            this.name = name;
            this.filter = filter;
            this.sink = new IFilter.MessageSink() {
                public void sessionCreated(ISession session) {
                    chain.callSessionCreated(next, session);
                }

                public void sessionOpened(ISession session) {
                    chain.callSessionOpened(next, session);
                }

                public void sessionClosed(ISession session) {
                    chain.callSessionClosed(next, session);
                }

                public void sessionIdle(ISession session, IdleStatus status) {
                    chain.callSessionIdle(next, session, status);
                }

                public void exceptionCaught(ISession session, Throwable cause) {
                    chain.callExceptionCaught(next, session, cause);
                }

                public void messageReceived(ISession session, Object message) {
                    chain.callMessageReceived(next, session, message);
                }

                public void deliver(ISession session, Object message) {
                    // Passes the message on exactly as messageReceived does.
                    chain.callMessageReceived(next, session, message);
                }

                public void messageSent(ISession session, Object message) {
                    chain.callMessageSent(next, session, message);
                }

                public void filterWrite(ISession session, IFilter.WriteRequest writeRequest) {
                    chain.callFilterWrite(prev, session, writeRequest);
                }

                public void filterClose(ISession session) {
                    chain.callFilterClose(prev, session);
                }
            };
        }
    }

    /**
     * The chain: head (the socket) first, tail (the handler) last.
     */
    private final class Chain implements IChainFilter {
        /**
         * The head and tail are sentinels and are not in byName, so getNames, remove and clear
         * never touch them.
         */
        private final Entry head;
        private final Entry tail;
        private final Map<String, Entry> byName = new HashMap<String, Entry>();

        Chain() {
            head = new Entry("head", new FilterAdapter() {
                @Override
                public void filterWrite(MessageSink nextFilter, ISession session, WriteRequest writeRequest) {
                    // The head is where outbound requests leave the chain for the socket.
                    doWrite(writeRequest);
                }

                @Override
                public void filterClose(MessageSink nextFilter, ISession session) {
                    doClose();
                }
            });
            tail = new Entry("tail", new FilterAdapter() {
                @Override
                public void sessionCreated(MessageSink nextFilter, ISession session) throws Exception {
                    handler.sessionCreated(session);
                }

                @Override
                public void sessionOpened(MessageSink nextFilter, ISession session) throws Exception {
                    handler.sessionOpened(session);
                }

                @Override
                public void sessionClosed(MessageSink nextFilter, ISession session) throws Exception {
                    try {
                        handler.sessionClosed(session);
                    } finally {
                        // After the handler's closed event, every filter is removed through its
                        // remove hooks, even if the handler throws.
                        clear();
                    }
                }

                @Override
                public void sessionIdle(MessageSink nextFilter, ISession session, IdleStatus status) throws Exception {
                    handler.sessionIdle(session, status);
                }

                @Override
                public void exceptionCaught(MessageSink nextFilter, ISession session, Throwable cause) throws Exception {
                    handler.exceptionCaught(session, cause);
                }

                @Override
                public void messageReceived(MessageSink nextFilter, ISession session, Object message) throws Exception {
                    handler.messageReceived(session, message);
                }

                @Override
                public void messageSent(MessageSink nextFilter, ISession session, Object message) throws Exception {
                    handler.messageSent(session, message);
                }
            });
            head.next = tail;
            tail.prev = head;
        }

        public ISession getSession() {
            return NioSession.this;
        }

        public synchronized IFilter get(String name) {
            Entry e = byName.get(name);
            return null == e ? null : e.filter;
        }

        public synchronized boolean contains(String name) {
            return byName.containsKey(name);
        }

        public synchronized boolean contains(IFilter filter) {
            // Filters are compared by identity, not by equals.
            for (Entry e : byName.values()) {
                if (e.filter == filter) {
                    return true;
                }
            }
            return false;
        }

        public synchronized boolean contains(Class<?> filterType) {
            for (Entry e : byName.values()) {
                // Matches a filter of the given type or of any subtype.
                if (filterType.isAssignableFrom(e.filter.getClass())) {
                    return true;
                }
            }
            return false;
        }

        public synchronized List<String> getNames() {
            List<String> names = new ArrayList<String>();
            // Names run from head to tail, leaving out the sentinels.
            for (Entry e = head.next; e != tail; e = e.next) {
                names.add(e.name);
            }
            return names;
        }

        public void addFirst(String name, IFilter filter) {
            add(name, filter, head);
        }

        public void addLast(String name, IFilter filter) {
            // Null means after the last filter, directly before the tail.
            add(name, filter, null);
        }

        public void addFirstIfNotExist(String name, IFilter filter) {
            // The check and the insert share one lock, so no other thread can add the same name
            // between them.
            synchronized (this) {
                if (byName.containsKey(name)) {
                    return;
                }
                addFirst(name, filter);
            }
        }

        // inserts after the given entry, or before the tail if it is null
        private synchronized void add(String name, IFilter filter, Entry after) {
            if (null == name) {
                throw new NullPointerException("name");
            }
            if (null == filter) {
                throw new NullPointerException("filter");
            }
            if (byName.containsKey(name)) {
                throw new IllegalArgumentException("Other filter is using the same name '" + name + "'");
            }
            if (null == after) {
                after = tail.prev;
            }
            Entry e = new Entry(name, filter);
            // The new entry points at its neighbours before onPreAdd, but they do not point back
            // at it yet. Events therefore do not pass through the filter until it is linked below.
            e.prev = after;
            e.next = after.next;
            try {
                filter.onPreAdd(this, name, e.sink);
            } catch (Exception ex) {
                // A failing onPreAdd leaves the chain unchanged.
                throw new IllegalStateException("onPreAdd(): " + name + ':' + filter, ex);
            }
            after.next.prev = e;
            after.next = e;
            byName.put(name, e);
            try {
                filter.onPostAdd(this, name, e.sink);
            } catch (Exception ex) {
                // A failing onPostAdd unlinks the filter again before the error is rethrown.
                unlink(e);
                throw new IllegalStateException("onPostAdd(): " + name + ':' + filter, ex);
            }
        }

        public IFilter remove(String name) {
            IFilter f = removeIfExist(name);
            if (null == f) {
                // Unlike removeIfExist, an unknown name is an error here.
                throw new IllegalArgumentException("Unknown filter name: " + name);
            }
            return f;
        }

        public synchronized IFilter removeIfExist(String name) {
            Entry e = byName.get(name);
            if (null == e) {
                return null;
            }
            try {
                e.filter.onPreRemove(this, name, e.sink);
            } catch (Exception ex) {
                // A failing onPreRemove leaves the filter in the chain.
                throw new IllegalStateException("onPreRemove(): " + name + ':' + e.filter, ex);
            }
            unlink(e);
            try {
                e.filter.onPostRemove(this, name, e.sink);
            } catch (Exception ex) {
                // A failing onPostRemove is still reported, but by then the filter is already out
                // of the chain.
                throw new IllegalStateException("onPostRemove(): " + name + ':' + e.filter, ex);
            }
            return e.filter;
        }

        private void unlink(Entry e) {
            e.prev.next = e.next;
            e.next.prev = e.prev;
            byName.remove(e.name);
        }

        public void clear() {
            // Iterates a snapshot of the names, so removals do not disturb the loop. Each failure
            // is logged and the remaining filters are still removed.
            for (String name : getNames()) {
                try {
                    removeIfExist(name);
                } catch (RuntimeException ex) {
                    ExceptionLogger.getInstance().log(ex);
                }
            }
        }

        public void fireSessionCreated(ISession session) {
            // Inbound events start at the head and travel toward the handler at the tail.
            callSessionCreated(head, session);
        }

        public void fireSessionOpened(ISession session) {
            callSessionOpened(head, session);
        }

        public void fireSessionClosed(ISession session) {
            callSessionClosed(head, session);
        }

        public void fireSessionIdle(ISession session, IdleStatus status) {
            callSessionIdle(head, session, status);
        }

        public void fireExceptionCaught(ISession session, Throwable cause) {
            callExceptionCaught(head, session, cause);
        }

        public void fireMessageReceived(ISession session, Object message) {
            callMessageReceived(head, session, message);
        }

        public void fireMessageSent(ISession session, IFilter.WriteRequest request) {
            // Filters and the handler get the written message, not the request that wrapped it.
            callMessageSent(head, session, request.getMessage());
        }

        public void fireFilterWrite(ISession session, IFilter.WriteRequest request) {
            // Outbound requests start at the tail and travel toward the head.
            callFilterWrite(tail, session, request);
        }

        public void fireFilterClose(ISession session) {
            callFilterClose(tail, session);
        }

        void callSessionCreated(Entry e, ISession session) {
            try {
                e.filter.sessionCreated(e.sink, session);
            } catch (Throwable t) {
                // An exception thrown by any filter becomes an exceptionCaught event that starts
                // again at the head.
                fireExceptionCaught(session, t);
            }
        }

        void callSessionOpened(Entry e, ISession session) {
            try {
                e.filter.sessionOpened(e.sink, session);
            } catch (Throwable t) {
                fireExceptionCaught(session, t);
            }
        }

        void callSessionClosed(Entry e, ISession session) {
            try {
                e.filter.sessionClosed(e.sink, session);
            } catch (Throwable t) {
                fireExceptionCaught(session, t);
            }
        }

        void callSessionIdle(Entry e, ISession session, IdleStatus status) {
            try {
                e.filter.sessionIdle(e.sink, session, status);
            } catch (Throwable t) {
                fireExceptionCaught(session, t);
            }
        }

        void callExceptionCaught(Entry e, ISession session, Throwable cause) {
            try {
                e.filter.exceptionCaught(e.sink, session, cause);
            } catch (Throwable t) {
                // Errors while handling an exception are only logged, so a faulty exception
                // handler cannot start an endless loop of events.
                ExceptionLogger.getInstance().log(t);
            }
        }

        void callMessageReceived(Entry e, ISession session, Object message) {
            try {
                e.filter.messageReceived(e.sink, session, message);
            } catch (Throwable t) {
                fireExceptionCaught(session, t);
            }
        }

        void callMessageSent(Entry e, ISession session, Object message) {
            try {
                e.filter.messageSent(e.sink, session, message);
            } catch (Throwable t) {
                fireExceptionCaught(session, t);
            }
        }

        void callFilterWrite(Entry e, ISession session, IFilter.WriteRequest request) {
            try {
                e.filter.filterWrite(e.sink, session, request);
            } catch (Throwable t) {
                // A request that fails inside a filter also fails its future, so a writer waiting
                // on it is released.
                if (null != request.getFuture()) {
                    request.getFuture().setWritten(false);
                }
                fireExceptionCaught(session, t);
            }
        }

        void callFilterClose(Entry e, ISession session) {
            try {
                e.filter.filterClose(e.sink, session);
            } catch (Throwable t) {
                fireExceptionCaught(session, t);
            }
        }
    }
}

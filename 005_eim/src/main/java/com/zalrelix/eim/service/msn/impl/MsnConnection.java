/*
 * Runs one TCP connection to an MSN server over a com.zalrelix.comm packet session, acting as both
 * its decoder and its packet handler. Outgoing commands get increasing transaction ids and wait in
 * a map until a reply with the same id arrives; receivePacket removes the match, turns
 * three-character numeric replies into server errors, and otherwise runs the reply and hands it to
 * the Owner. Commands and notification messages can be queued and are written together by flush.
 * join moves the connection to another server without the owner hearing a close, and setTimeout
 * keeps a background ping timer.
 */
package com.zalrelix.eim.service.msn.impl;

import com.zalrelix.comm.FactorySession;
import com.zalrelix.comm.IDecoderPacket;
import com.zalrelix.comm.IHandlerPacket;
import com.zalrelix.comm.IPacketIn;
import com.zalrelix.comm.IPacketOutRaw;
import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.comm.ISessionSimple;
import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.service.messenger.notification.NotificationMessage;
import com.zalrelix.eim.service.msn.RequestQueue;
import com.zalrelix.eim.service.msn.ServiceListener;
import com.zalrelix.eim.service.msn.Session;
import com.zalrelix.eim.service.msn.command.BaseCommand;
import com.zalrelix.eim.service.msn.command.CommandReader;
import com.zalrelix.eim.service.msn.command.MsnCommand;
import com.zalrelix.eim.service.msn.command.ParamCommand;
import com.zalrelix.eim.service.msn.command.request.MessageCommand;
import com.zalrelix.eim.service.msn.command.request.PingCommand;
import com.zalrelix.eim.service.msn.protocol.command.EIMCommandError;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One TCP connection to an MSN server (notification server or switchboard), over a packet
 * session of com.zalrelix.comm. Outgoing commands are numbered with transaction ids; each reply
 * is matched to the command it answers, run, and then handed to the owner.
 */
public class MsnConnection implements com.zalrelix.eim.service.messenger.protocol.MsnSession, IDecoderPacket,
        IHandlerPacket {

    /**
     * What the owner of a connection hears.
     */
    interface Owner {
        /**
         * Heard when the packet session opens the current socket, both after open and again after
         * join.
         */
        void onOpened(MsnConnection connection) throws IOException;

        /**
         * A command was read and run; answered is the command of the user it answers, or null.
         */
        void onCommand(MsnConnection connection, BaseCommand command, MsnCommand answered) throws IOException;

        /**
         * Heard instead of onCommand for a numeric reply; the reply is not run, and answered is
         * the command whose id it carried, or null.
         */
        void onServerError(MsnConnection connection, EIMCommandError error, MsnCommand answered);

        void onClosed(MsnConnection connection);

        void onError(MsnConnection connection, Throwable error);
    }

    /**
     * Returned alike by getListener, getHandler and getStore.
     */
    private final ServiceListener listener;
    private final Session session;
    private final Owner owner;
    /**
     * The protocol version used to read replies, build pings and turn messages into commands; the
     * owner replaces it once the server picks a version.
     */
    private volatile RequestQueue queue;
    private final IPropertiesConnection properties;
    /**
     * Null before the first open and for the moment join switches servers; closeSession and
     * openSession compare against it to tell the current socket from an old one.
     */
    private volatile ISessionSimple socket;
    /**
     * Transaction ids start at 1, so a reply carrying id 0 never matches a sent command; the
     * counter is not reset by join.
     */
    private final AtomicInteger transactions = new AtomicInteger();
    /**
     * Commands written and not yet answered, by transaction id; a reply removes its entry, and
     * join drops all of them.
     */
    private final Map<Integer, ParamCommand> sent = new ConcurrentHashMap<Integer, ParamCommand>();
    /**
     * Commands queued by queue, written in order by the next flush.
     */
    private final Queue<ParamCommand> output = new ConcurrentLinkedQueue<ParamCommand>();
    /**
     * The queue handed out by getQueue; flush turns each message into MSG requests for the version
     * current at flush time.
     */
    private final Queue<NotificationMessage> messages = new ConcurrentLinkedQueue<NotificationMessage>();
    private final Set<UidUser> pending = new CopyOnWriteArraySet<UidUser>();
    /**
     * Guarded by the synchronized setTimeout and stopPing, so at most one ping timer runs.
     */
    private Timer pinger;

    /**
     * @param session the switchboard session the connection serves, or null for the notification
     *        server
     */
    MsnConnection(ServiceListener listener, Session session, Owner owner, RequestQueue queue,
            IPropertiesConnection properties) {
        this.listener = listener;
        this.session = session;
        this.owner = owner;
        this.queue = queue;
        this.properties = properties;
    }

    RequestQueue currentQueue() {
        return queue;
    }

    void setQueue(RequestQueue queue) {
        this.queue = queue;
    }

    /**
     * Connects to the host and port of the properties; blocks until the connection is open.
     */
    void open() throws IOException {
        open(properties.getHostName(), properties.getPort());
    }

    private void open(String host, int port) throws IOException {
        // This connection is both decoder and handler; host and port come from the arguments,
        // timeout and proxy from the properties given at construction.
        ISessionSimple s = FactorySession.create(this, this,
                new PropertiesConnection(host, port, properties.getTimeOutMs(), properties.getProxy()));
        // The socket is stored before connect so openSession, which may run during connect, finds
        // it equal to the current socket.
        socket = s;
        s.connect();
    }

    boolean isOpen() {
        ISessionSimple s = socket;
        return s != null && s.isConnected();
    }

    void close() {
        // The ping timer is stopped first so no ping is attempted on a closing socket.
        stopPing();
        ISessionSimple s = socket;
        if (s != null) {
            s.close();
        }
    }

    // ---------------------------------------------------------------- MsnSession

    public ServiceListener getListener() {
        return listener;
    }

    public ServiceListener getHandler() {
        return listener;
    }

    public Object getStore() {
        return listener;
    }

    public Session getSession() {
        return session;
    }

    public Collection<UidUser> getPending() {
        return pending;
    }

    public String getRemoteAddress() {
        return properties.getHostName();
    }

    public int getRemotePort() {
        return properties.getPort();
    }

    public com.zalrelix.eim.service.addressbook.sync.OwnerProfileManager getWriter() {
        // The writer belongs to the address book session of this connection's listener.
        return com.zalrelix.eim.service.addressbook.session.AddressBookSession.of(listener).getWriter();
    }

    public Queue<NotificationMessage> getQueue() {
        return messages;
    }

    public void send(ParamCommand command) throws IOException {
        ISessionSimple s = socket;
        // An unconnected socket fails here, before a transaction id is taken or the command is
        // registered.
        if (s == null || !s.isConnected()) {
            throw new IOException("Not connected: " + command);
        }
        int id = transactions.incrementAndGet();
        command.setTransactionId(id);
        // The command is registered before its bytes are written, so a reply read before write
        // returns can still be matched.
        sent.put(id, command);
        // The bytes are taken after the id is set, so the id is part of what goes on the wire.
        final byte[] bytes = command.toByteArray();
        s.write(new IPacketOutRaw() {
            public byte[] getData() {
                return bytes;
            }
        });
        CommandReader.written(command, this);
    }

    /**
     * Queues a command for the next flush.
     */
    void queue(ParamCommand command) {
        output.add(command);
    }

    public void flush() throws IOException {
        ParamCommand command;
        // Queued commands go out before queued messages; if a send throws, the remaining entries
        // stay queued for a later flush.
        while ((command = output.poll()) != null) {
            send(command);
        }
        NotificationMessage message;
        while ((message = messages.poll()) != null) {
            for (MessageCommand request : message.buildRequests(queue)) {
                send(request);
            }
        }
    }

    /**
     * Closes this connection and opens one to the other server; the owner hears onOpened again.
     */
    public void join(String host, int port) throws IOException {
        ISessionSimple old = socket;
        // The field is cleared before the old socket is closed, so its closeSession sees a socket
        // that is no longer current and the owner hears no close.
        socket = null;
        if (old != null) {
            old.close();
        }
        // Pending replies belonged to the old server and can no longer arrive; ids keep counting
        // from where they were.
        sent.clear();
        open(host, port);
    }

    public synchronized void setTimeout(int millis) {
        // Any earlier timer is stopped, so calling setTimeout again replaces the interval instead
        // of adding pings.
        stopPing();
        // A daemon timer, so it does not keep the JVM running.
        pinger = new Timer("MSN ping", true);
        pinger.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    send(new PingCommand(queue));
                } catch (IOException e) {
                    // A failed ping cancels only this task, so no further pings are sent until
                    // setTimeout is called again.
                    cancel();
                }
            }
        }, millis, millis);
    }

    private synchronized void stopPing() {
        if (pinger != null) {
            pinger.cancel();
            pinger = null;
        }
    }

    // ---------------------------------------------------------------- comm packet session

    public IPacketIn receiveData(com.zalrelix.comm.common.ByteBuffer data) {
        // When the reader returns no command, no packet is handed on to receivePacket.
        BaseCommand command = CommandReader.read(queue, data.buf());
        return command == null ? null : new Received(command);
    }

    public void createSession(ISessionSimple s) {
    }

    public void openSession(ISessionSimple s) throws Exception {
        // Reports the open only for the current socket, or while no socket is stored.
        if (s == socket || socket == null) {
            owner.onOpened(this);
        }
    }

    public void closeSession(ISessionSimple s) {
        // a connection left for another server (join) is not reported
        if (s == socket) {
            // The owner hears the close after the ping timer is stopped, so no ping races the
            // close handling.
            stopPing();
            owner.onClosed(this);
        }
    }

    public void receivePacket(ISessionSimple s, IPacketIn packet) {
        BaseCommand command = ((Received) packet).command;
        int id = command.getTransactionId();
        // Id 0 marks a command the server sent on its own; otherwise the matching command is
        // removed, so each reply is matched once, and a reply with an unknown id gets null.
        ParamCommand answered = id != 0 ? sent.remove(id) : null;
        String name = command.getCommandName();
        try {
            // A name of three characters starting with a digit is a server error: for a reply "911
            // 5" the code is 911 and the parameter text is built from its parameters.
            if (name.length() == 3 && Character.isDigit(name.charAt(0))) {
                StringBuilder args = new StringBuilder();
                for (int i = 0; i < command.getParamCount(); i++) {
                    // Parameters are joined with single spaces, for example "a" and "b" give "a
                    // b"; with none the argument text is null.
                    args.append(i == 0 ? "" : " ").append(command.getParam(i));
                }
                owner.onServerError(this, new EIMCommandError(Integer.parseInt(name),
                        args.length() == 0 ? null : args.toString(), CommandReader.payloadText(command)), answered);
                // An error reply is neither run nor passed to onCommand.
                return;
            }
            // The reply is run before the owner sees it, so the owner works on the state the reply
            // left; an exception from either goes to onError and ends handling of this packet.
            CommandReader.execute(command, answered, this);
            owner.onCommand(this, command, answered);
        } catch (Exception e) {
            owner.onError(this, e);
        }
    }

    public void caughtException(ISessionSimple s, Throwable ex) {
        // Errors of the packet session itself reach the owner the same way as errors raised while
        // handling a reply.
        owner.onError(this, ex);
    }

    /**
     * A command read from the connection, as the packet session carries it.
     */
    private static final class Received implements IPacketIn {
        /**
         * Carries the parsed command from receiveData to receivePacket, which casts each packet
         * back to this type.
         */
        final BaseCommand command;

        Received(BaseCommand command) {
            this.command = command;
        }
    }
}

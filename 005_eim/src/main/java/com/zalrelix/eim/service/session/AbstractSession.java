/*
 * Serves as the base of a session connection: outgoing packets are encoded with a ProtocolSession,
 * and decoded incoming events are delivered to a PictureCallback. Subclasses supply the transport
 * through doConnect, sendBytes, doDisconnect and isConnected. connect, disconnect and sendPacket
 * wrap these in methods synchronized on the session, so those three never overlap. Incoming data
 * goes through dispatchPacket, and failures go through handleError, which sorts them by type into
 * callbacks or log entries. Cookies are held for the session and replaced only by a non-null
 * collection.
 */
package com.zalrelix.eim.service.session;

import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.comm.http.Cookie;
import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.dev.EIMLogger.LogModule;
import com.zalrelix.eim.model.exception.EIMExceptionNet;
import com.zalrelix.eim.service.packet.InboundPacket;
import com.zalrelix.eim.service.packet.ActionPacket;
import com.zalrelix.eim.service.packet.SessionEvent;
import com.zalrelix.eim.service.packet.ProtocolSession;
import com.zalrelix.eim.service.packet.UnknownActionException;
import com.zalrelix.eim.service.packet.UnsupportedActionException;
import com.zalrelix.eim.service.packet.UnusedActionException;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

public abstract class AbstractSession
{
    protected final static EIMLogger LOG = EIMLogger.getInstance();
    /**
     * These flags are sampled once at class load; AbstractHttpTransport also reads DEBUG_RAW for
     * its raw dumps.
     */
    protected static final boolean DEBUG_RAW = LOG.canLogInfo(LogModule.YIM_RAW);
    protected static final boolean DEBUG_PROTO = LOG.canLogInfo(LogModule.YIM_PROTO);
    protected static final boolean DEBUG_CONN = LOG.canLog(LogModule.YIM_CONN);
    protected static final File TEST_DIR = new File("dev/testdata/yim");
    protected static final String DATE_FORMAT = "yyyyMMdd_HHmmss";

    protected final ClientSettings settings;
    protected final IPropertiesConnection connection;
    protected final ProtocolSession codec;
    protected final PictureCallback handler;
    /**
     * Stays null until setCookies receives a non-null collection.
     */
    private Collection<Cookie> cookies = null;

    AbstractSession(ClientSettings config, IPropertiesConnection connection, ProtocolSession packetCodec,
                    PictureCallback handler)
    {
        this.settings = config;
        this.connection = connection;
        this.handler = handler;
        this.codec = packetCodec;
    }

    abstract void doConnect() throws EIMExceptionNet;
    abstract void sendBytes(byte[] data, ActionPacket packet) throws IOException;
    abstract void doDisconnect();
    abstract boolean isConnected();

    /**
     * Holds the session lock while doConnect runs, so a sendPacket or disconnect from another
     * thread waits until connecting ends.
     */
    synchronized final void connect() throws EIMExceptionNet  
    {
        if (DEBUG_CONN) LOG.traceInfo(LogModule.YIM_CONN, "+++ Request connect: " + this);
        doConnect();
    }

    synchronized final void disconnect()
    {
        if (DEBUG_CONN) LOG.traceInfo(LogModule.YIM_CONN, "--- Request disconnect: " + this);
        doDisconnect();
    }

    protected final void dispatchPacket(InboundPacket inboundPacket) throws TransportException
    {
        if (DEBUG_PROTO) LOG.traceInfo(LogModule.YIM_PROTO, "Receive packet: " + inboundPacket);

        // One inbound packet may decode into several events. Each event is delivered on its own,
        // and a handler failure is only logged, so delivery continues with the rest.
        List parsedPackets = this.codec.parsePackets(inboundPacket);
        for (int j = 0; j < parsedPackets.size(); j++)
        {
            SessionEvent packet = (SessionEvent) parsedPackets.get(j);
            try
            {
                this.handler.deliver(packet);
            } catch (Throwable e)
            {
                LOG.traceErrError(LogModule.YIM_CONN, e);
            }
        }
    }

    synchronized final void sendPacket(ActionPacket packet) throws IOException
    {
        // A closed session throws IOException before anything is encoded.
        if (false == isConnected())
        {
            throw new IOException("Try to send packet in disconnected session: " + this);
        }
        if (DEBUG_PROTO) LOG.traceInfo(LogModule.YIM_PROTO, "Send packet: " + packet);
        byte[] data = this.codec.encodePacket(packet);

        if (DEBUG_RAW) LOG.traceInfo(LogModule.YIM_RAW, DbgEx.toString("Send raw data: ", data, true));

        sendBytes(data, packet);
    }


    /**
     * An IOException reaches the handler as onError with code 3, and a TransportException as
     * onEvent. The three action exceptions and anything else are only logged;
     * UnusedActionException is logged only when connection tracing is on.
     */
    final void handleError(Throwable cause)
    {
        if (cause instanceof IOException)
        {
            if (DEBUG_CONN) LOG.traceWarnError(LogModule.YIM_CONN, cause);
            this.handler.onError(3, (IOException) cause);
        } else if (cause instanceof UnusedActionException)
        {
            if (DEBUG_CONN) LOG.traceInfo(LogModule.YIM_CONN, cause.getMessage());
        } else if (cause instanceof UnsupportedActionException)
        {
            UnsupportedActionException exception = (UnsupportedActionException) cause;
            LOG.traceWarn(LogModule.YIM_CONN, exception.getMessage() + " in packet " + exception.getPacket());
        } else if (cause instanceof UnknownActionException)
        {
            UnknownActionException exception = (UnknownActionException) cause;
            LOG.traceWarn(LogModule.YIM_CONN, exception.getMessage() + " in packet " + exception.getActionData());
        } else if (cause instanceof TransportException)
        {
            LOG.traceErrError(LogModule.YIM_CONN, cause);
            this.handler.onEvent((TransportException) cause);
        } else
        {
            LOG.traceErrError(LogModule.YIM_CONN, cause);
        }
    }
    
    @Override
    public String toString()
    {
        // Calls isConnected, so each log line shows the live connection state.
        return this.codec.toString() + ", connected=" + isConnected() + ", PC: " + this.connection;
    }
    
    /**
     * A null argument is logged and ignored, so the previous cookies stay in place.
     */
    final void setCookies(Collection<Cookie> newCookies)
    {
        if (null != newCookies)
        {
            this.cookies = newCookies;
        } else
        {
            LOG.traceWarn(LogModule.YIM_CONN, "Try to sent invalid cookies");
        }
    }

    final Collection<Cookie> getCookies()
    {
        return this.cookies;
    }
}

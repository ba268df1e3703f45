/*
 * Runs a session over a persistent connection created by FactorySession, with this object as the
 * packet handler. PacketDecoder turns incoming bytes into InboundPacket objects, or into
 * ErrorPacket wrappers when decoding fails. receivePacket then routes each result either to
 * dispatchPacket or to the error path. Outgoing bytes are wrapped in RawPacket and written with or
 * without a blocking timeout, depending on the configured write timeout. A closed session is
 * reported to the handler as error code 1.
 */
package com.zalrelix.eim.service.session;

import com.zalrelix.comm.FactorySession;
import com.zalrelix.comm.IDecoderPacket;
import com.zalrelix.comm.IHandlerPacket;
import com.zalrelix.comm.IPacketIn;
import com.zalrelix.comm.IPacketOutRaw;
import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.comm.ISessionSimple;
import com.zalrelix.comm.common.ByteBuffer;
import com.zalrelix.comm.filter.codec.DecoderProtocolException;
import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.dev.EIMLogger.LogModule;
import com.zalrelix.eim.model.exception.EIMExceptionNet;
import com.zalrelix.eim.service.packet.InboundPacket;
import com.zalrelix.eim.service.packet.ActionPacket;
import com.zalrelix.eim.service.packet.ProtocolSession;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class SessionConnection extends AbstractSession implements IHandlerPacket
{
    /**
     * Read once at construction; a value of zero or less selects a write without a timeout.
     */
    private final long writeTimeout;

    /**
     * Null until doConnect runs; each connect replaces it with a new session.
     */
    private ISessionSimple session;

    SessionConnection(ClientSettings config, IPropertiesConnection connection, ProtocolSession packetCodec,
                      PictureCallback handler)
    {
        super(config, connection, packetCodec, handler);
        this.writeTimeout = config.parseLong("EIMYimTimeoutWrite");
    }

    @Override
    protected void doConnect() throws EIMExceptionNet
    {
        // Each connect builds a fresh decoder and session, with this object receiving packets and
        // session events.
        session = FactorySession.create(new PacketDecoder(this.codec), this, this.connection);
        try
        {
            session.connect();
        } catch (IOException e)
        {
            if (DEBUG_CONN) LOG.traceWarnWithError(LogModule.YIM_CONN, "Error on connect of " + this, e);
            // A failed connect closes the session before the failure is rethrown as
            // EIMExceptionNet. When called from connect, the lock is already held, and Java
            // monitors are reentrant, so disconnect can take it again.
            disconnect();
            throw new EIMExceptionNet("IO Error on connect: " + this, e);
        }
    }

    @Override
    protected void sendBytes(byte[] data, ActionPacket packet) throws IOException
    {
        // A positive timeout uses writeBlock with that timeout; otherwise the packet is passed to
        // write.
        if (writeTimeout > 0)
        {
            this.session.writeBlock(new RawPacket(data), writeTimeout);
        } else
        {
            this.session.write(new RawPacket(data));
        }
    }

    @Override
    protected void doDisconnect()
    {
        // The null check covers a disconnect before any connect.
        if (null != this.session && this.session.isConnected())
        {
            this.session.closeBlock();
        }
    }

    /**
     * Decode failures arrive as ErrorPacket and go to the error path; decoded packets go to
     * dispatchPacket; anything else is logged and dropped.
     */
    public void receivePacket(ISessionSimple session, IPacketIn packet) throws Exception
    {
        if (packet instanceof ErrorPacket)
        {
            caughtException(session, ((ErrorPacket) packet).getCause());
        } else if (packet instanceof InboundPacket)
        {
            super.dispatchPacket((InboundPacket) packet);
        } else
        {
            LOG.traceWarn(LogModule.YIM_PROTO, "Unknown packet was received: " + packet);
        }
    }

    public void caughtException(ISessionSimple session, Throwable exception) throws Exception
    {
        // Decoder errors are handled by their underlying cause.
        if (exception instanceof DecoderProtocolException)
        {
            exception = exception.getCause();
        }
        handleError(exception);
    }

    public void createSession(ISessionSimple session) throws Exception
    {
        if (DEBUG_CONN) LOG.traceInfo(LogModule.YIM_CONN, "Session was created " + session);
    }

    public void openSession(ISessionSimple session) throws Exception
    {
        if (DEBUG_CONN) LOG.traceInfo(LogModule.YIM_CONN, "Session was opened " + session);
    }

    public void closeSession(ISessionSimple session) throws Exception
    {
        if (DEBUG_CONN) LOG.traceInfo(LogModule.YIM_CONN, "Session was closed " + session);
        // Each close callback notifies the handler with code 1 and no exception.
        super.handler.onError(1, null);
    }

    @Override
    public boolean isConnected()
    {
        return null != this.session && this.session.isConnected();
    }

    ///////////////////////////////////////////////
    // Inner Classes

    private static final class ErrorPacket implements IPacketIn
    {
        /**
         * Carries a decode failure through the normal packet path to receivePacket.
         */
        private Throwable cause;

        public ErrorPacket(Throwable cause)
        {
            this.cause = cause;
        }

        public Throwable getCause()
        {
            return cause;
        }
    }

    private static final class PacketDecoder implements IDecoderPacket
    {
        private final ProtocolSession codec;

        public PacketDecoder(ProtocolSession packetCodec)
        {
            this.codec = packetCodec;
        }

        /**
         * Returns a packet when a whole one is decoded and null on EOFException. Any other failure
         * is wrapped in an ErrorPacket.
         */
        public IPacketIn receiveData(ByteBuffer data)
        {
            ByteBuffer debugData = null;
            if (DEBUG_RAW)
            {
                // The duplicate keeps the start position, so after decoding, the difference in
                // remaining bytes gives the consumed length; for example, 50 remaining before and
                // 20 after gives a 30-byte dump.
                debugData = data.duplicate();
            }

            try
            {
                InputStream inputStream = data.asInputStream();
                InboundPacket packet = this.codec.readPacket(inputStream);
                if (DEBUG_RAW && null != debugData)
                {
                    byte[] rawData = new byte[debugData.remaining() - data.remaining()];
                    debugData.get(rawData);
                    LOG.traceInfo(LogModule.YIM_RAW, DbgEx.toString("Decode raw data: ", rawData, true));
                }

                return packet;
            } catch (EOFException e)
            {
                // Not enough data for a whole packet yet.
            } catch (Throwable e)
            {
                if (DEBUG_RAW && null != debugData)
                {
                    byte[] rawData = new byte[debugData.remaining() - data.remaining()];
                    debugData.get(rawData);
                    LOG.traceInfo(LogModule.YIM_RAW, DbgEx.toString("Cannot decode raw data: ", rawData, true));
                }
                return new ErrorPacket(e);
            }
            return null;
        }
    }

    /**
     * Passes the encoded bytes to the session as they are.
     */
    private static class RawPacket implements IPacketOutRaw
    {
        private final byte[] data;

        private RawPacket(byte[] data)
        {
            // The array is kept as given, not copied.
            this.data = data;
        }

        public byte[] getData()
        {
            return this.data;
        }
    }
}

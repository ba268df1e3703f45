package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.service.session.ClientSettings;
import com.zalrelix.eim.service.session.TransportException;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Common interface between encoder and a decoder
 */
abstract class PacketCodec {
    protected static final EIMLogger logger = EIMLogger.getInstance();
    /**
     * Read once when the class loads. Changing the tag later does not affect debugLog.
     */
    protected static final boolean logCodecPackets = logger.getTagFlag("YimLogCodecPacket", false);

    protected final int protocolVersion;

    private String sessionTimestamp = null;

    /**
     * The version is checked before the codec can be used. For example, 11 or 33 throws
     * IllegalArgumentException, so an instance never holds an unsupported version.
     */
    PacketCodec(ClientSettings settings) {
        protocolVersion = settings.parseInt("EIMYimVersionProto");
        // supported protocol versions: 12..32
        if (protocolVersion < 12 || protocolVersion > 32)
            throw new IllegalArgumentException("Invalid protocol version: " + protocolVersion);
    }

    public void setSessionTimestamp(String timestamp) {
        // Clearing a timestamp that was set is logged as a warning. Setting null when it is
        // already null is silent.
        if(null == timestamp && null != sessionTimestamp) logger.traceWarnFlagged(EIMLogger.LogModule.YIM, "Set Session timestamp to null from " + sessionTimestamp, true);
        this.sessionTimestamp = timestamp;
    }

    protected final String getSessionTimestamp() {
        return sessionTimestamp;
    }

    /**
     * Logs message if codec packet logging is enabled
     *
     * @param message text to log
     */
    protected static final void debugLog(String message) {
        if (logCodecPackets) logger.traceInfo(EIMLogger.LogModule.YIM_PROTO, message);
    }

    /**
     * Traces a warning message to the protocol log.
     * @param message text to log
     */
    protected static final void logProtoLine(String message)
    {
        logger.traceWarn(EIMLogger.LogModule.YIM_PROTO, message);
    }

    /**
     * Encodes an action to its provider-specific binary representation
     *
     * @param action to be encoded
     * @return encoded representation of the <code>action</code>
     */
    public abstract byte[] encode(ActionPacket action);

    /**
     * Decodes provider-specific binary message.
     *
     * @param transport a source dispatching incoming single Packet bytes
     * @return decoded packet
     * @throws TransportException on disconnect or malformed data from the transport
     * @throws IOException exception while reading from stream
     */
    public abstract InboundPacket decode(InputStream transport) throws IOException, TransportException;

    /**
     * Decodes provider-specific binary message multi-packet.
     * @param transport a source dispatching incoming multi Packet bytes
     * @return decoded packets
     * @throws TransportException on disconnect or malformed data from the transport
     * @throws IOException exception while reading from stream
     */
    public List<InboundPacket> decodeList(InputStream transport) throws IOException, TransportException {
        // Codecs without multi-packet support throw IllegalStateException. A codec that supports
        // it must override this method.
        throw new IllegalStateException("Unsupported");
    }

}

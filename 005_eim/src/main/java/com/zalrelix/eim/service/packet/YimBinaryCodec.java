/*
 * Converts between the byte stream and packet objects for the messaging protocol. A frame is a
 * 20-byte header followed by a body of key/value pairs, with each key and each value ended by a
 * two-byte separator. decode reads the header, checks the magic bytes and hands the body to
 * parsePairs. encode writes the header, builds the body with encodeBody and, for request packets,
 * appends a marker and optional raw bytes. The session timestamp from PacketCodec is shared state:
 * once set, encodeBody puts it first in every outgoing body, and decode relaxes its
 * protocol-version check.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.dev.EIMLogger.LogModule;
import com.zalrelix.eim.service.session.ClientSettings;
import com.zalrelix.eim.service.session.MessageType;
import com.zalrelix.eim.service.session.PresenceState;
import com.zalrelix.eim.service.session.TransportException;
import com.zalrelix.eim.util.EIMCollectionUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;

final class YimBinaryCodec extends PacketCodec {

    private static final boolean DEBUG_ENABLED = false;

    private static final String CHARSET = "UTF-8";
    private static final byte[] MAGIC = new byte[]{'Y', 'M', 'S', 'G'};
    /**
     * 4 magic bytes + 4 single bytes + 2 for size + 2 for action + 4 for status + 4 for sequence =
     * 20 bytes.
     */
    private static final int HEADER_SIZE = MAGIC.length + (Integer.SIZE / 8) + (Short.SIZE / 8) + (Short.SIZE / 8) + (Integer.SIZE / 8) + (Integer.SIZE / 8);

    /**
     * Ends every key and every value in the body, and the parser treats only this exact byte pair
     * as a boundary.
     */
    static final byte[] SEPARATOR = new byte[]{(byte) 0xc0, (byte) 0x80};
    /**
     * The UTF-8 bytes of the text "29". Their length is counted into the size field when a request
     * packet gets its trailing marker.
     */
    private static final byte[] EXTRA_MARKER;
    /**
     * The largest value the unsigned 16-bit size field can hold.
     */
    private static final int MAX_PACKET_SIZE = 65535;

    static {
        // Every JVM supports UTF-8, so the catch only satisfies the checked exception.
        try {
            EXTRA_MARKER = String.valueOf(29).getBytes(CHARSET);
        } catch (UnsupportedEncodingException ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    YimBinaryCodec(ClientSettings settings) {
        super(settings);
    }

    @Override
    public InboundPacket decode(InputStream stream) throws IOException, TransportException {
        final DataInputStream in;
        // Reuses a stream that is already a DataInputStream instead of wrapping it again.
        if (stream instanceof DataInputStream) {
            in = (DataInputStream) stream;
        } else {
            in = new DataInputStream(stream);
        }
        final byte[] packetHeader = new byte[MAGIC.length];
        // readFully blocks until all four bytes arrive, and throws EOFException if the stream ends
        // first.
        in.readFully(packetHeader);

        // Validate header
        verifyHeader(MAGIC, packetHeader);
        in.readByte();    // byte 00
        // Masked to 0..255 because readByte is signed. The other three single bytes are read and
        // dropped.
        final int packetProtocol = in.readByte() & 0xff;    // byte 01 protocol version
        in.readByte();    // byte 02
        in.readByte();    // byte 03
        // Read unsigned so that sizes up to 65535 stay positive; parsePairs consumes exactly this
        // many body bytes.
        final int packetSize = in.readUnsignedShort();// short 04-05 size of packet data
        final MessageType action;
        final int packetActionCode = in.readUnsignedShort();// short 06-07 action code
        action = MessageType.fromCode(packetActionCode);
        final PresenceState state;
        final int packetStateCode = in.readInt();// int 08-11 status
        state = PresenceState.fromCode(packetStateCode);
        // int 12-15 sequence number
        final int packetSequenceNumberLong = in.readInt();
        final int packetSequenceNumber = packetSequenceNumberLong;
        // Consuming exactly packetSize bytes leaves the stream at the start of the next header.
        final YimPacket.PacketPairs pairs = parsePairs(in, packetSize);

        // Create message
        final InboundPacket packet = new InboundPacket(packetSequenceNumber, packetProtocol, action, state, pairs);
        // Checked after the packet is built, so the exception carries the parsed header and pairs.
        if (MessageType.UNKNOWN == action) {
            throw new UnknownActionException(packetActionCode, packet);
        }

        // Log result
        if (logCodecPackets) {
            debugLog("Decode packet: " + packet);
        }

        // Validate protocol
        if (null == getSessionTimestamp()) {
            if (packetProtocol != protocolVersion) {
                // Only logged, not thrown
                logger.traceWarn(LogModule.YIM_PROTO, "Unexpected protocol version: " + packetProtocol + "!=" + protocolVersion);
            }
        } else if (0 != packetProtocol && packetProtocol != protocolVersion) {
            // Only logged, not thrown
            logger.traceWarn(LogModule.YIM_PROTO, "Different protocol version: " + packetProtocol + "!=" + protocolVersion);
        }
        return packet;
    }

    private YimPacket.PacketPairs parsePairs(final InputStream in, final int packetSize) throws IOException {
        final YimPacket.PacketPairs pairs = YimPacket.createPairList(4);
        // No token can be longer than the body, so a body-sized buffer always holds one.
        final byte[] buffer = new byte[packetSize];
        String key = null;
        int k = 0;// counter to buffer
        boolean separatorBeginFound = false;// start separator found ?
        // Splits the body on the separator, alternating key then value. For example, bytes '1' C0
        // 80 'a' 'b' C0 80 give key "1" and value "ab".
        for (int i = 0; i < packetSize; i++) {
            // Read byte
            final int code = in.read();
            if (code < 0) {
                throw new EOFException("Unexpected end of package");
            }
            if (logCodecPackets) {
                debugLog("Read byte " + i + '=' + DbgEx.toStringHex(code, 2));
            }

            // Check complete buffer
            boolean appendBuffer = false;
            // The C0 byte is buffered like any other byte. The token closes only when the next
            // byte is 80; otherwise both bytes stay in the token.
            if (separatorBeginFound) {
                if ((byte) code == SEPARATOR[1]) {
                    appendBuffer = true;
                }
                separatorBeginFound = false;
            } else {
                if ((byte) code == SEPARATOR[0]) {
                    separatorBeginFound = true;
                }
            }
            if (appendBuffer) {
                // Build string from buffer exclude separator
                final String text = new String(buffer, 0, k - 1, CHARSET);
                k = 0;// set counter to 0 to start again
                if (null == key) {
                    key = text;
                    if (logCodecPackets) {
                        debugLog("Found key: " + key);
                    }
                } else {
                    // Process pair
                    if (key.length() > 0) {
                        if (logCodecPackets) {
                            if (text.length() <= 0) {
                                logProtoLine("Empty pair value for key: " + key);
                            }
                        }
                        // A non-numeric key is logged and its pair is dropped, and parsing
                        // continues with the next key.
                        try {
                            pairs.addPair(Integer.parseInt(key), text);
                            if (logCodecPackets) {
                                debugLog("Add pair: " + key + '=' + text);
                            }
                        } catch (NumberFormatException e) {
                            logger.traceErrError(LogModule.YIM_PROTO, e);
                        }
                    } else {
                        logProtoLine("Malformed pair key: " + key + '=' + text);
                    }


                    // Reset key
                    key = null;
                }
            } else {
                // Append buffer
                buffer[k++] = (byte) code;
            }
        }
        // A key left without a value at the end of the body is logged and dropped. Bytes after the
        // last separator are discarded.
        if (null != key) {
            logProtoLine("Unused package key: " + key);
        }
        return pairs;
    }

    /**
     * Compares only as many bytes as the expected header has, and puts the received bytes in the
     * exception message.
     */
    private static final void verifyHeader(byte[] expectedHeader, byte[] currentHeader) throws TransportException {
        final boolean b = EIMCollectionUtil.regionEquals(expectedHeader, 0, currentHeader, 0, expectedHeader.length);
        if (!b) {
            final String s = DbgEx.toString("Unexpected header ", currentHeader, 0, expectedHeader.length, 0, true);
            throw new TransportException(s);
        }
    }

    @Override
    public final byte[] encode(final ActionPacket action) {
        if (null == action) {
            throw new NullPointerException("packet");
        }
        // The capacity is only a starting size: the 20 header bytes plus twice the packet's
        // reported body length.
        final ByteArrayOutputStream bo = new ByteArrayOutputStream(HEADER_SIZE + action.getBodyLength() * 2);
        try {
            writePacket(action, bo);
        } catch (IOException e) {
            // encode declares no checked exception, so any IOException from writing, such as an
            // encoding failure, is rethrown as RuntimeException.
            throw new RuntimeException(e);
        }
        return bo.toByteArray();
    }

    private final void writePacket(final ActionPacket packet, final OutputStream stream) throws IOException {
        if (null == packet) {
            throw new NullPointerException("packet");
        }
        final DataOutputStream out = new DataOutputStream(stream);
        // Packets implementing RequestMarker get a marker and separator after their pairs.
        final boolean useExtraData = packet instanceof RequestMarker;

        out.write(MAGIC);
        // A picture-upload request puts the protocol version in byte 0 and zero in byte 1, while
        // every other packet sends zero and then the version.
        if (useExtraData && packet.getAction() == MessageType.PICTURE_UPLOAD) {
            // special case
            out.writeByte(protocolVersion);
            out.writeByte(0x00);
        } else {
            out.writeByte(0x00);
            out.writeByte(protocolVersion);
        }
        out.writeByte(0x00);    // byte 02-03 = 0x0000
        out.writeByte(0x00);    // byte 02-03 = 0x0000

        // The body is built before the size field is written, because the size depends on its
        // length.
        final byte[] packetData = encodeBody((YimPacket) packet);

        // The size covers the pairs plus the marker and separator, but not raw bytes written after
        // them. For example, a 100-byte body with a marker gives 100 + 2 + 2 = 104.
        final int packetSize = packetData.length + (useExtraData ? EXTRA_MARKER.length + SEPARATOR.length : 0);
        if (packetSize > MAX_PACKET_SIZE) {
            throw new IllegalStateException("Packet size cannot exceed " + MAX_PACKET_SIZE + ": " + packetSize);
        }

        out.writeShort(packetSize & 0xffff);// short 4-5 size
        out.writeShort(packet.getAction().getCode() & 0xffff);// short 6-7
        out.writeInt(packet.getStatus().getCode());// int 8-11 status 
        // The session value is cast to int, which keeps its low 32 bits.
        out.writeInt((int) packet.getSession()); // int 12-15 sequence number
        out.write(packetData);

        if (useExtraData) {
            // Binary packets append their raw bytes after the separator, and file packets send
            // only the marker and separator. Any other request type is rejected.
            if (packet instanceof BinaryPacket) {
                // Add separator manually
                final byte[] data = ((BinaryPacket) packet).toBytes();
                if (data.length <= 0) {
                    throw new IllegalArgumentException("Empty extra data");
                }
                // Writes the same bytes as EXTRA_MARKER.
                out.write(String.valueOf(29).getBytes(CHARSET));
                out.write(SEPARATOR);
                out.write(data);
            } else if (packet instanceof FilePacket) {
                // file data is not written here
                if (null == ((FilePacket) packet).getFile()) {
                    throw new NullPointerException("file");
                }
                // Add separator manually
                out.write(String.valueOf(29).getBytes(CHARSET));
                out.write(SEPARATOR);
            } else {
                throw new IllegalArgumentException("Invalid extra data packet type: " + packet.getClass());
            }
        }
    }

    /**
     * Writes the key and the value as UTF-8, each followed by the separator.
     */
    private final void writePair(final OutputStream out, final String key, final String value) throws IOException {
        out.write(key.getBytes(CHARSET));
        out.write(SEPARATOR);
        out.write(value.getBytes(CHARSET));
        out.write(SEPARATOR);
    }

    private final byte[] encodeBody(final YimPacket packet) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            final String sessionId = getSessionTimestamp();
            // Once a session timestamp exists, it goes first under key 24, ahead of the packet's
            // own pairs.
            if (null != sessionId) {
                writePair(out, String.valueOf(24), sessionId);
            }
            final Enumeration pairs = packet.getPairs();
            while (pairs.hasMoreElements()) {
                final YimPacket.PacketPair pair = (YimPacket.PacketPair) pairs.nextElement();
                writePair(out, pair.getKeyText(), pair.getValue());
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return out.toByteArray();
    }
}

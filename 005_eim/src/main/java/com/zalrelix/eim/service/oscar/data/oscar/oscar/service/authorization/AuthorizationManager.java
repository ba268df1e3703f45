/*
 * Sends and receives buddy authorization SNACs of family 0x13. Outgoing requests and replies are
 * built as byte arrays and passed to the SNAC processor as requests that expect no answer.
 * Incoming SNACs arrive through the packet listener callback, which parses the leading screen name
 * and then either the flag and reason or nothing. It then fans the result out to every registered
 * AuthorizationListener.
 */
package com.zalrelix.eim.service.oscar.data.oscar.oscar.service.authorization;

import com.zalrelix.eim.service.aim.core.packet.SnacCommand;
import com.zalrelix.eim.service.aim.core.packet.SnacPacket;
import com.zalrelix.eim.service.oscar.AuthorizationListener;
import com.zalrelix.eim.service.oscar.protocol.ByteBlock;
import com.zalrelix.eim.service.oscarimpl.protocol.ScreenName;
import com.zalrelix.eim.service.snac.factory.Request;
import com.zalrelix.eim.service.snac.factory.SnacPacketEvent;
import com.zalrelix.eim.service.snac.factory.SnacProcessor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Authorization requests and replies of the server-stored list family (0x13). A screen name has
 * an 8-bit length and a reason a 16-bit one; a reply carries a flag byte, 1 for accept.
 */
public final class AuthorizationManager implements SnacProcessor.PacketListener {
    public static final int FAMILY = 0x0013;
    public static final int FUTURE_AUTH_GRANTED = 0x0015;
    public static final int AUTH_REQUEST = 0x0018;
    public static final int AUTH_REQUEST_RECEIVED = 0x0019;
    public static final int AUTH_REPLY = 0x001A;
    public static final int AUTH_REPLY_RECEIVED = 0x001B;
    public static final int YOU_WERE_ADDED = 0x001C;

    private final SnacProcessor processor;
    private final CopyOnWriteArrayList<AuthorizationListener> listeners = new CopyOnWriteArrayList<AuthorizationListener>();

    public AuthorizationManager(final SnacProcessor processor) {
        this.processor = processor;
        // Registering in the constructor means the processor hands this object every SNAC, of all
        // families, from the moment it exists.
        processor.addPacketListener(this);
    }

    public void addListener(final AuthorizationListener listener) {
        // A listener already present is not added twice, so it is never told of one packet twice.
        // The copy-on-write list lets listeners be added or removed while a packet is being
        // dispatched.
        listeners.addIfAbsent(listener);
    }

    public void removeListener(final AuthorizationListener listener) {
        listeners.remove(listener);
    }

    private static void writeName(final ByteArrayOutputStream out, final ScreenName name) {
        final byte[] bytes = name.getFormatted().getBytes(StandardCharsets.US_ASCII);
        // The length is one byte ahead of the ASCII bytes. For example "bob" is written as 03 62
        // 6F 62.
        out.write(bytes.length);
        out.write(bytes, 0, bytes.length);
    }

    private static void writeReason(final ByteArrayOutputStream out, final String reason) {
        final byte[] bytes = (null == reason ? "" : reason).getBytes(StandardCharsets.UTF_8);
        // The length is written big-endian in two bytes: a 300-byte reason gives 0x01 0x2C. A null
        // reason is sent as length 0 with no text.
        out.write(bytes.length >> 8);
        out.write(bytes.length);
        out.write(bytes, 0, bytes.length);
    }

    private void send(final int subtype, final byte[] data) {
        // The null listener means no reply is awaited. The command only copies the prepared bytes
        // when the processor writes it.
        processor.sendRequest(new Request(new SnacCommand(FAMILY, subtype) {
            @Override
            public void writeData(final OutputStream out) throws IOException {
                out.write(data);
            }
        }, null));
    }

    /** Asks the buddy to authorize us, with the reason. */
    public void requestAuthorization(final ScreenName buddy, final String reason) {
        // The request body is the name, then the length-prefixed reason, then two zero bytes.
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeName(out, buddy);
        writeReason(out, reason);
        out.write(0);
        out.write(0);
        send(AUTH_REQUEST, out.toByteArray());
    }

    /** Answers the buddy's request. */
    public void replyAuthorization(final ScreenName buddy, final boolean accept, final String reason) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeName(out, buddy);
        // In a reply the accept flag sits between the name and the reason, whereas a request puts
        // the reason right after the name.
        out.write(accept ? 1 : 0);
        writeReason(out, reason);
        send(AUTH_REPLY, out.toByteArray());
    }

    public void onSnacPacket(final SnacPacketEvent event) {
        final SnacPacket packet = event.getSnacPacket();
        // Since the processor delivers every family, packets of other families and unknown
        // subtypes are dropped here.
        if (FAMILY != packet.getFamily()) {
            return;
        }
        final int subtype = packet.getSubtype();
        if (AUTH_REQUEST_RECEIVED != subtype && AUTH_REPLY_RECEIVED != subtype
                && FUTURE_AUTH_GRANTED != subtype && YOU_WERE_ADDED != subtype) {
            return;
        }
        final ByteBlock data = packet.getData();
        if (data.getLength() < 1) {
            return;
        }
        final int nameLength = data.get(0) & 0xff;
        // pos points just past the name. With a name length of 3 the block needs at least 4 bytes,
        // or the packet is ignored.
        int pos = 1 + nameLength;
        if (pos > data.getLength()) {
            return;
        }
        final ScreenName buddy = new ScreenName(new String(data.subBlock(1, nameLength).toByteArray(), StandardCharsets.US_ASCII));
        // This notice carries only the name, so no reason is read.
        if (YOU_WERE_ADDED == subtype) {
            for (final AuthorizationListener listener : listeners) {
                listener.youWereAdded(buddy);
            }
            return;
        }
        boolean accepted = false;
        // Only a reply carries the flag. If the block ends before it, accepted stays false and
        // listeners are told of a denial.
        if (AUTH_REPLY_RECEIVED == subtype && pos < data.getLength()) {
            accepted = 1 == (data.get(pos) & 0xff);
            pos++;
        }
        final String reason = readReason(data, pos);
        for (final AuthorizationListener listener : listeners) {
            if (AUTH_REQUEST_RECEIVED == subtype) {
                listener.requestReceived(buddy, reason);
            } else if (FUTURE_AUTH_GRANTED == subtype) {
                listener.futureAuthorizationGranted(buddy, reason);
            } else if (accepted) {
                listener.accepted(buddy, reason);
            } else {
                listener.denied(buddy, reason);
            }
        }
    }

    /** The reason with its 16-bit length at pos; null when there is none. */
    private static String readReason(final ByteBlock data, final int pos) {
        // Both a missing reason and an empty one give null, never an empty string, and so does a
        // length that runs past the block.
        if (pos + 2 > data.getLength()) {
            return null;
        }
        // Big-endian length: bytes 0x00 0x05 give 5 UTF-8 bytes of text starting at pos + 2.
        final int length = ((data.get(pos) & 0xff) << 8) | (data.get(pos + 1) & 0xff);
        if (0 == length || pos + 2 + length > data.getLength()) {
            return null;
        }
        return new String(data.subBlock(pos + 2, length).toByteArray(), StandardCharsets.UTF_8);
    }
}

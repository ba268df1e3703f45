/*
 * Lets the user set their own away message and ask the server for a buddy's, passing whatever
 * comes back to the registered listeners. setAwayMessage and requestAwayMessage build their
 * payloads as TLVs or raw bytes and send them as location-family requests through the processor. A
 * reply to the request goes through that request's own listener to onAwayReply or to the error
 * callback. The constructor registers the service with the processor, so incoming packets also
 * reach onSnacPacket, which picks out buddy-online notices and forwards their status strings.
 */
package com.zalrelix.eim.service.oscar.data.oscar.oscar.service.status;

import com.zalrelix.eim.service.aim.core.packet.SnacCommand;
import com.zalrelix.eim.service.aim.core.packet.SnacPacket;
import com.zalrelix.eim.service.oscar.StatusMessageListener;
import com.zalrelix.eim.service.oscar.protocol.ByteBlock;
import com.zalrelix.eim.service.oscar.protocol.snaccmd.ErrorInfo;
import com.zalrelix.eim.service.oscarimpl.protocol.ScreenName;
import com.zalrelix.eim.service.snac.factory.Request;
import com.zalrelix.eim.service.snac.factory.SnacPacketEvent;
import com.zalrelix.eim.service.snac.factory.SnacProcessor;
import com.zalrelix.eim.service.snac.factory.SnacRequestSentEvent;
import com.zalrelix.eim.service.snac.factory.SnacRequestTimeoutEvent;
import com.zalrelix.eim.service.snac.factory.SnacResponseEvent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Away messages (location family 0x02): our own is set with the user info, a buddy's is asked
 * for. The status strings of buddies come with their presence (0x03/0x0B) and are passed on too.
 */
public final class StatusMessageService implements SnacProcessor.PacketListener {
    public static final int LOCATE = 0x0002;
    public static final int LOCATE_ERROR = 0x0001;
    public static final int SET_INFO = 0x0004;
    public static final int USER_INFO_REPLY = 0x0006;
    public static final int USER_INFO_REQUEST = 0x0015;
    /**
     * These two belong to the buddy family, not the location family, and are matched only in
     * onSnacPacket.
     */
    public static final int BUDDY = 0x0003;
    public static final int BUDDY_ONLINE = 0x000B;

    static final int TLV_AWAY_ENCODING = 0x0003;
    static final int TLV_AWAY_MESSAGE = 0x0004;
    /** Request type flag of USER_INFO_REQUEST: the away message. */
    static final int REQUEST_AWAY = 0x00000002;
    /**
     * Sent as US-ASCII bytes in TLV_AWAY_ENCODING, and only when the away text is not empty.
     */
    static final String ENCODING = "text/aolrtf; charset=\"utf-8\"";

    private final SnacProcessor processor;
    /**
     * A CopyOnWriteArrayList lets a notification loop iterate over a snapshot while listeners are
     * added or removed from other threads.
     */
    private final CopyOnWriteArrayList<StatusMessageListener> listeners = new CopyOnWriteArrayList<StatusMessageListener>();

    public StatusMessageService(final SnacProcessor processor) {
        this.processor = processor;
        // From here on the processor can call onSnacPacket, which filters by family and subtype
        // itself.
        processor.addPacketListener(this);
    }

    public void addListener(final StatusMessageListener listener) {
        // A listener already present is not added again, so it is notified once per event.
        listeners.addIfAbsent(listener);
    }

    public void removeListener(final StatusMessageListener listener) {
        listeners.remove(listener);
    }

    /**
     * Type and length go out as two big-endian bytes each, since ByteArrayOutputStream.write keeps
     * only the low 8 bits; type 0x0004 with 5 data bytes writes 00 04 00 05 and then the data.
     */
    private static void writeTlv(final ByteArrayOutputStream out, final int type, final byte[] data) {
        out.write(type >> 8);
        out.write(type);
        out.write(data.length >> 8);
        out.write(data.length);
        out.write(data, 0, data.length);
    }

    /**
     * The payload array is captured by the anonymous class, not copied, and writeData sends it
     * unchanged.
     */
    private static SnacCommand command(final int subtype, final byte[] data) {
        return new SnacCommand(LOCATE, subtype) {
            @Override
            public void writeData(final OutputStream out) throws IOException {
                out.write(data);
            }
        };
    }

    /** Sets our away message; null, or an empty text, takes it away. */
    public void setAwayMessage(final String message) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] text = (null == message) ? new byte[0] : message.getBytes(StandardCharsets.UTF_8);
        // The encoding TLV is sent only when there is text, so clearing the message sends nothing
        // but 00 04 00 00.
        if (text.length > 0) {
            writeTlv(out, TLV_AWAY_ENCODING, ENCODING.getBytes(StandardCharsets.US_ASCII));
        }
        writeTlv(out, TLV_AWAY_MESSAGE, text);
        // No listener is given, so no reply to this request is handled.
        processor.sendRequest(new Request(command(SET_INFO, out.toByteArray()), null));
    }

    /** Asks for the away message of the buddy; the answer or the error goes to the listeners. */
    public void requestAwayMessage(final ScreenName buddy) {
        // The payload is a 32-bit big-endian request type followed by a one-byte name length and
        // the name; for a buddy formatted as "abc" it is 00 00 00 02 03 61 62 63.
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(0);
        out.write(0);
        // REQUEST_AWAY fits in the low byte, so writing it after three zeros completes the 32-bit
        // field.
        out.write(REQUEST_AWAY);
        final byte[] name = buddy.getFormatted().getBytes(StandardCharsets.US_ASCII);
        out.write(name.length);
        out.write(name, 0, name.length);
        // The callbacks capture buddy so that an error can name the buddy that was asked about.
        // onSent and onTimeout do nothing, so a timed-out request reaches no listener.
        processor.sendRequest(new Request(command(USER_INFO_REQUEST, out.toByteArray()), new Request.Listener() {
            public void onSent(final SnacRequestSentEvent event) {
            }

            public void onResponse(final SnacResponseEvent event) {
                final SnacPacket packet = event.getSnacPacket();
                if (LOCATE != packet.getFamily()) {
                    return;
                }
                if (USER_INFO_REPLY == packet.getSubtype()) {
                    onAwayReply(packet.getData());
                } else if (LOCATE_ERROR == packet.getSubtype()) {
                    final ByteBlock data = packet.getData();
                    // The error code is the first two payload bytes, big-endian, so 00 04 gives
                    // code 4. A payload shorter than two bytes gives -1.
                    final int code = data.getLength() >= 2 ? ((data.get(0) & 0xff) << 8) | (data.get(1) & 0xff) : -1;
                    for (final StatusMessageListener listener : listeners) {
                        listener.errorReceived(StatusMessageService.this, buddy, new ErrorInfo(LOCATE, code));
                    }
                }
            }

            public void onTimeout(final SnacRequestTimeoutEvent event) {
            }
        }));
    }

    /** The user info, then TLVs of which TLV 4 is the away message. */
    void onAwayReply(final ByteBlock data) {
        // The reply begins with a user info block. If that block is cut short, UserInfoBlock.read
        // throws IllegalArgumentException, and the exception leaves this method. getEnd gives the
        // offset of the first TLV after the block.
        final UserInfoBlock info = UserInfoBlock.read(data, 0);
        int pos = info.getEnd();
        String away = null;
        // Each TLV is a two-byte type and a two-byte length. For example, 00 04 00 03 followed by
        // "abc" at pos 20 sets away to "abc" and moves pos to 27. A TLV that runs past the end
        // stops the walk, and if TLV 4 appears twice the later one wins.
        while (pos + 4 <= data.getLength()) {
            final int type = ((data.get(pos) & 0xff) << 8) | (data.get(pos + 1) & 0xff);
            final int length = ((data.get(pos + 2) & 0xff) << 8) | (data.get(pos + 3) & 0xff);
            if (pos + 4 + length > data.getLength()) {
                break;
            }
            if (TLV_AWAY_MESSAGE == type) {
                away = new String(data.subBlock(pos + 4, length).toByteArray(), StandardCharsets.UTF_8);
            }
            pos += 4 + length;
        }
        // Listeners are told even when no TLV 4 was found (away is null), and they get the screen
        // name from the reply's user info block.
        for (final StatusMessageListener listener : listeners) {
            listener.awayMessageReceived(this, info.getScreenName(), away);
        }
    }

    /** Presence of a buddy: its status string, when it has one, is passed on. */
    public void onSnacPacket(final SnacPacketEvent event) {
        final SnacPacket packet = event.getSnacPacket();
        if (BUDDY != packet.getFamily() || BUDDY_ONLINE != packet.getSubtype()) {
            return;
        }
        // getStatusText returns null when there is no status-string BART item and "" when the item
        // carries fewer than two bytes. So a cleared status is still forwarded, as an empty
        // string.
        final UserInfoBlock info = UserInfoBlock.read(packet.getData(), 0);
        final String text = info.getStatusText();
        if (null != text) {
            for (final StatusMessageListener listener : listeners) {
                listener.statusMessageReceived(this, info.getScreenName(), text);
            }
        }
    }
}

package com.zalrelix.eim.service.oscar.data.oscar.oscar.service.status;

import com.zalrelix.eim.service.aim.core.packet.SnacCommand;
import com.zalrelix.eim.service.oscar.data.net.LocalAddress;
import com.zalrelix.eim.service.snac.factory.Request;
import com.zalrelix.eim.service.snac.factory.SnacProcessor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * Our own presence (generic family 0x01): the status flags with the invisible bit, the status
 * string, the direct-connection address, and the idle time.
 */
public final class ProfileService {
    public static final int GENERIC = 0x0001;
    public static final int SET_IDLE = 0x0011;
    public static final int SET_STATUS = 0x001E;

    /** Status flag of an invisible user. */
    public static final long STATUS_INVISIBLE = 0x0100L;

    static final int TLV_STATUS = 0x0006;
    static final int TLV_DC_INFO = 0x000C;
    static final int TLV_BART = 0x001D;
    /** BART item flag: the data follows. */
    static final int BART_FLAG_DATA = 0x04;
    /** Direct-connection type of a client that can be reached at its address. */
    static final int DC_NORMAL = 0x04;
    static final int DC_PROTOCOL_VERSION = 0x0008;

    private final SnacProcessor processor;
    private long statusFlags = 0L;
    private boolean visible = true;

    public ProfileService(final SnacProcessor processor) {
        this.processor = processor;
    }

    private static void writeShort(final ByteArrayOutputStream out, final int value) {
        out.write(value >> 8);
        out.write(value);
    }

    private static void writeInt(final ByteArrayOutputStream out, final long value) {
        writeShort(out, (int) (value >> 16));
        writeShort(out, (int) value);
    }

    private static void writeTlv(final ByteArrayOutputStream out, final int type, final byte[] data) {
        writeShort(out, type);
        writeShort(out, data.length);
        out.write(data, 0, data.length);
    }

    private void send(final int subtype, final byte[] data) {
        processor.sendRequest(new Request(new SnacCommand(GENERIC, subtype) {
            @Override
            public void writeData(final OutputStream out) throws IOException {
                out.write(data);
            }
        }, null));
    }

    /** The status flags sent, with the invisible bit when we are hidden. */
    public synchronized long getStatus() {
        return visible ? statusFlags : (statusFlags | STATUS_INVISIBLE);
    }

    private void sendStatus() {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final ByteArrayOutputStream status = new ByteArrayOutputStream();
        writeInt(status, getStatus());
        writeTlv(out, TLV_STATUS, status.toByteArray());
        send(SET_STATUS, out.toByteArray());
    }

    /** The status flags other than visibility, such as away (1) or busy (0x10). */
    public void setStatusFlags(final long flags) {
        synchronized (this) {
            statusFlags = flags & ~STATUS_INVISIBLE;
        }
        sendStatus();
    }

    public void setVisible(final boolean isVisible) {
        synchronized (this) {
            visible = isVisible;
        }
        sendStatus();
    }

    /** Sets the status string (BART item 2); null clears it. */
    public void setStatusText(final String text) {
        final byte[] bytes = (null == text) ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
        final ByteArrayOutputStream item = new ByteArrayOutputStream();
        writeShort(item, UserInfoBlock.BART_STATUS_STRING);
        item.write(BART_FLAG_DATA);
        item.write(bytes.length + 4);
        writeShort(item, bytes.length);
        item.write(bytes, 0, bytes.length);
        writeShort(item, 0);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeTlv(out, TLV_BART, item.toByteArray());
        send(SET_STATUS, out.toByteArray());
    }

    /** Tells the server we are idle since the time: the seconds since then. */
    public void setIdleSince(final Date since) {
        final long seconds = Math.max(0L, (System.currentTimeMillis() - since.getTime()) / 1000L);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeInt(out, Math.min(seconds, 0xffffffffL));
        send(SET_IDLE, out.toByteArray());
    }

    public void clearIdle() {
        send(SET_IDLE, new byte[4]);
    }

    /**
     * Sends the address buddies may connect to directly: IPv4 address, port (none), connection
     * type and protocol version, the rest left zero.
     */
    public void setLocalAddress(final LocalAddress address) {
        final ByteArrayOutputStream dc = new ByteArrayOutputStream();
        writeInt(dc, address.toUInt());
        writeInt(dc, 0L);
        dc.write(DC_NORMAL);
        writeShort(dc, DC_PROTOCOL_VERSION);
        for (int i = 0; i < 6; i++) {
            writeInt(dc, 0L);
        }
        writeShort(dc, 0);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeTlv(out, TLV_DC_INFO, dc.toByteArray());
        send(SET_STATUS, out.toByteArray());
    }
}

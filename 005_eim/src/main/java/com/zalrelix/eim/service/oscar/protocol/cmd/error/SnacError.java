/*
 * Wraps an error SNAC the server sent in any family and reads its error code once, in the
 * constructor. The code is the first two data bytes, read big-endian, and is -1 when the data is
 * shorter than that. writeData sends the kept data back unchanged, so the code and any TLVs after
 * it go out as they came in.
 */
package com.zalrelix.eim.service.oscar.protocol.cmd.error;

import com.zalrelix.eim.service.aim.core.packet.SnacCommand;
import com.zalrelix.eim.service.aim.core.packet.SnacPacket;
import com.zalrelix.eim.service.oscar.protocol.ByteBlock;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The error a server answers a request with (subtype 0x0001 of any family): the error code first,
 * then optional TLVs.
 */
public final class SnacError extends SnacCommand {
    /**
     * Every family uses this subtype for errors, so only the family tells the errors apart.
     */
    public static final int CMD_ERROR = 0x0001;

    /**
     * These are the codes getErrorCode may return besides -1; the constructor does not check the
     * code against them, so any 16-bit value can come through.
     */
    public static final int CODE_INVALID_SNAC = 0x0001;
    public static final int CODE_RATE_TO_HOST = 0x0002;
    public static final int CODE_RATE_TO_CLIENT = 0x0003;
    public static final int CODE_NOT_LOGGED_IN = 0x0004;
    public static final int CODE_SERVICE_UNAVAILABLE = 0x0005;
    public static final int CODE_SERVICE_UNDEFINED = 0x0006;
    public static final int CODE_OBSOLETE_SNAC = 0x0007;
    public static final int CODE_UNSUPPORTED_BY_HOST = 0x0008;
    public static final int CODE_UNSUPPORTED_BY_CLIENT = 0x0009;
    public static final int CODE_REFUSED_BY_CLIENT = 0x000A;
    public static final int CODE_REPLY_TOO_BIG = 0x000B;
    public static final int CODE_RESPONSES_LOST = 0x000C;
    public static final int CODE_REQUEST_DENIED = 0x000D;
    public static final int CODE_BAD_FORMAT = 0x000E;
    public static final int CODE_INSUFFICIENT_RIGHTS = 0x000F;
    public static final int CODE_BLOCKED = 0x0010;
    public static final int CODE_SENDER_TOO_EVIL = 0x0011;
    public static final int CODE_RECEIVER_TOO_EVIL = 0x0012;
    public static final int CODE_USER_UNAVAILABLE = 0x0013;
    public static final int CODE_NO_MATCH = 0x0014;
    public static final int CODE_LIST_OVERFLOW = 0x0015;
    public static final int CODE_AMBIGUOUS = 0x0016;
    public static final int CODE_QUEUE_FULL = 0x0017;
    public static final int CODE_NOT_WHILE_ON_AOL = 0x0018;

    private final ByteBlock data;
    private final int errorCode;

    public SnacError(final SnacPacket packet) {
        // The family comes from the packet, but the subtype is fixed, whatever subtype the packet
        // had.
        super(packet.getFamily(), CMD_ERROR);
        data = packet.getData();
        // For example, data starting 00 0e gives 0x0e, which is CODE_BAD_FORMAT. The 0xff masks
        // keep a byte such as 0x80 from being sign-extended into a negative value.
        errorCode = data.getLength() >= 2 ? ((data.get(0) & 0xff) << 8) | (data.get(1) & 0xff) : -1;
    }

    /** @return one of the CODE_ values, or -1 when the packet carries none */
    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public void writeData(final OutputStream out) throws IOException {
        data.write(out);
    }

    @Override
    public String toString() {
        // The family is printed in hex and the code in decimal.
        return "SnacError: family=0x" + Integer.toHexString(getFamily()) + ", code=" + errorCode;
    }
}

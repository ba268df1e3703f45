package com.zalrelix.eim.service.oscar.core.session.protocol.service.buddylist;

import com.zalrelix.eim.service.aim.core.packet.SnacCommand;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * A command of the server-stored list family (0x13) sent by the client.
 */
public final class SsiCommand extends SnacCommand {
    public static final int FAMILY = 0x0013;
    public static final int REQUEST_LIST = 0x0004;
    public static final int LIST_REPLY = 0x0006;
    public static final int ACTIVATE = 0x0007;
    public static final int ADD = 0x0008;
    public static final int MODIFY = 0x0009;
    public static final int DELETE = 0x000A;
    public static final int ACK = 0x000E;
    public static final int EDIT_START = 0x0011;
    public static final int EDIT_END = 0x0012;
    public static final int AUTH_REQUEST = 0x0018;

    private final byte[] data;

    private SsiCommand(final int subtype, final byte[] data) {
        super(FAMILY, subtype);
        this.data = data;
    }

    /** A command without data: request list, activate, edit start or end. */
    public static SsiCommand simple(final int subtype) {
        return new SsiCommand(subtype, new byte[0]);
    }

    /** Add, modify or delete of the items, in order. */
    public static SsiCommand items(final int subtype, final List<SsiItem> items) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            for (final SsiItem item : items) {
                item.write(out);
            }
        } catch (IOException cannotHappen) {
            throw new IllegalStateException(cannotHappen);
        }
        return new SsiCommand(subtype, out.toByteArray());
    }

    /**
     * Asks the buddy for authorization: screen name (8-bit length), the reason (16-bit length)
     * and an empty 16-bit field.
     */
    public static SsiCommand authorizationRequest(final String screenName, final String reason) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] sn = screenName.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        final byte[] text = (null == reason ? "" : reason).getBytes(java.nio.charset.StandardCharsets.UTF_8);
        out.write(sn.length);
        out.write(sn, 0, sn.length);
        out.write(text.length >> 8);
        out.write(text.length);
        out.write(text, 0, text.length);
        out.write(0);
        out.write(0);
        return new SsiCommand(AUTH_REQUEST, out.toByteArray());
    }

    @Override
    public void writeData(final OutputStream out) throws IOException {
        out.write(data);
    }
}

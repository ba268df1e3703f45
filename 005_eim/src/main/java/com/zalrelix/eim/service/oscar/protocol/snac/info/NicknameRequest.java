package com.zalrelix.eim.service.oscar.protocol.snac.info;

import com.zalrelix.eim.service.aim.core.packet.SnacCommand;

import java.io.OutputStream;

/**
 * Asks the server for the client's own user info (generic family, subtype 0x0e); the reply, a
 * NicknameResponse, carries the screen name in the format the account has.
 */
public final class NicknameRequest extends SnacCommand {
    public static final int FAMILY = 0x0001;
    public static final int SUBTYPE = 0x000e;

    public NicknameRequest() {
        super(FAMILY, SUBTYPE);
    }

    /** The request has no data. */
    @Override
    public void writeData(final OutputStream out) {
        // nothing follows the SNAC header
    }
}

package com.zalrelix.eim.service.oscar.client.net.snac.services.account;

import com.zalrelix.eim.service.aim.core.packet.SnacCommand;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Asks the admin service (family 0x0007, subtype 0x0004) to show the account's screen name in
 * another format: the TLV 0x0001 holds the name with the new spacing and letter case.
 */
public final class AccountModRequest extends SnacCommand {
    public static final int FAMILY = 0x0007;
    public static final int SUBTYPE = 0x0004;
    public static final int TLV_SCREEN_NAME_FORMAT = 0x0001;

    private final String format;

    public AccountModRequest(final String format) {
        super(FAMILY, SUBTYPE);
        if (null == format) {
            throw new NullPointerException("format");
        }
        this.format = format;
    }

    public String getFormat() {
        return format;
    }

    @Override
    public void writeData(final OutputStream out) throws IOException {
        final byte[] value = format.getBytes(StandardCharsets.US_ASCII);
        out.write(new byte[] {
            (byte) (TLV_SCREEN_NAME_FORMAT >> 8), (byte) TLV_SCREEN_NAME_FORMAT,
            (byte) (value.length >> 8), (byte) value.length });
        out.write(value);
    }

    @Override
    public String toString() {
        return "AccountModRequest: format=" + format;
    }
}

/*
 * Parses the authorizer's reply once, in the constructor, into fields that the getters read. It
 * keeps the raw payload so writeData can send it out unchanged. The constructor walks the TLV
 * chain, skips unknown types, and stops at the first TLV that is cut short. If a type repeats, the
 * later value replaces the earlier one. Fields not present stay null, or -1 for the numbers and
 * the port.
 */
package com.zalrelix.eim.service.oscar.protocol.cmd.auth;

import com.zalrelix.eim.service.aim.core.packet.SnacCommand;
import com.zalrelix.eim.service.aim.core.packet.SnacPacket;
import com.zalrelix.eim.service.oscar.protocol.ByteBlock;
import com.zalrelix.eim.service.oscar.protocol.ByteValue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The authorizer's answer to a log-on request (family 0x17, subtype 0x03), a TLV chain: on success
 * the sign-on server ("host" or "host:port") and the cookie, else an error code and the URL that
 * explains it.
 */
public final class AuthResponse extends SnacCommand {
    public static final int FAMILY = 0x0017;
    public static final int CMD_LOGIN_RESPONSE = 0x0003;

    /** The port of the sign-on server when the address names none. */
    public static final int DEFAULT_PORT = 5190;

    public static final int ERROR_INVALID_SN_OR_PASS_A = 0x0001;
    public static final int ERROR_SERVICE_UNAVAILABLE = 0x0002;
    public static final int ERROR_INVALID_SN_OR_PASS_B = 0x0004;
    public static final int ERROR_SN_PASS_MISMATCH = 0x0005;
    public static final int ERROR_INVALID_ACCOUNT = 0x0007;
    public static final int ERROR_DELETED_ACCOUNT = 0x0008;
    public static final int ERROR_EXPIRED_ACCOUNT = 0x0009;
    public static final int ERROR_SUSPENDED_ACCOUNT = 0x0011;
    public static final int ERROR_TOO_MANY_USERS_FROM_IP = 0x0016;
    public static final int ERROR_RATE_LIMIT_RESERVATION = 0x0018;
    public static final int ERROR_CLIENT_UPGRADE_REQUIRED = 0x001B;
    public static final int ERROR_CLIENT_UPGRADE_RECOMMENDED = 0x001C;
    public static final int ERROR_RATE_LIMIT = 0x001D;
    public static final int ERROR_INVALID_SECURID = 0x0020;

    /**
     * These are the TLV types the constructor reads; any other type is skipped.
     */
    static final int TLV_SCREEN_NAME = 0x0001;
    static final int TLV_ERROR_URL = 0x0004;
    static final int TLV_SERVER = 0x0005;
    static final int TLV_COOKIE = 0x0006;
    static final int TLV_ERROR_CODE = 0x0008;
    static final int TLV_REG_EMAIL = 0x0011;
    static final int TLV_REG_STATUS = 0x0013;

    private final ByteBlock data;
    private String screenName;
    private String server;
    /**
     * Stays -1 until a server TLV is parsed. After that, setServer always sets it.
     */
    private int port = -1;
    private ByteValue cookie;
    private String regEmail;
    private int regStatus = -1;
    /**
     * Stays -1 when there is no error-code TLV or it is shorter than two bytes.
     */
    private int errorCode = -1;
    private String errorUrl;

    public AuthResponse(final SnacPacket packet) {
        super(FAMILY, CMD_LOGIN_RESPONSE);
        data = packet.getData();
        int pos = 0;
        // For example, a server TLV 00 05 00 09 followed by nine text bytes moves pos from 0 to 4
        // here and then to 13. Fewer than four bytes left ends the walk.
        while (pos + 4 <= data.getLength()) {
            final int type = readShort(data, pos);
            final int length = readShort(data, pos + 2);
            pos += 4;
            // A TLV whose length runs past the payload ends parsing. Fields read before it keep
            // their values.
            if (pos + length > data.getLength()) {
                break;
            }
            final ByteBlock value = data.subBlock(pos, length);
            switch (type) {
            case TLV_SCREEN_NAME:
                screenName = text(value);
                break;
            case TLV_ERROR_URL:
                errorUrl = text(value);
                break;
            case TLV_SERVER:
                setServer(text(value));
                break;
            case TLV_COOKIE:
                // The bytes are copied twice, by toByteArray and by fromBytes, so the cookie does
                // not share the packet's array.
                cookie = ByteValue.fromBytes(value.toByteArray());
                break;
            case TLV_ERROR_CODE:
                // Only the first two bytes are read, as a big-endian unsigned value.
                errorCode = length >= 2 ? readShort(value, 0) : -1;
                break;
            case TLV_REG_EMAIL:
                regEmail = text(value);
                break;
            case TLV_REG_STATUS:
                regStatus = length >= 2 ? readShort(value, 0) : -1;
                break;
            default:
                break;
            }
            pos += length;
        }
    }

    private void setServer(final String address) {
        // The split is at the last colon. "host" gives port 5190, "host:5191" gives port 5191, and
        // "host:x" gives host "host" with port 5190.
        final int colon = address.lastIndexOf(':');
        if (colon < 0) {
            server = address;
            port = DEFAULT_PORT;
            return;
        }
        server = address.substring(0, colon);
        try {
            // trim removes spaces around the number before it is parsed.
            port = Integer.parseInt(address.substring(colon + 1).trim());
        } catch (NumberFormatException ex) {
            port = DEFAULT_PORT;
        }
    }

    public String getScreenName() {
        return screenName;
    }

    /** @return the host of the sign-on server, or null when the log-on failed */
    public String getServer() {
        return server;
    }

    /** @return the port of the sign-on server, or -1 when no server was named */
    public int getPort() {
        return port;
    }

    public ByteValue getCookie() {
        return cookie;
    }

    public String getRegEmail() {
        return regEmail;
    }

    public int getRegStatus() {
        return regStatus;
    }

    /** @return one of the ERROR_ codes, or -1 when the log-on succeeded */
    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorUrl() {
        return errorUrl;
    }

    @Override
    public void writeData(final OutputStream out) throws IOException {
        // Writes the received payload back as it was, not rebuilt from the parsed fields.
        data.write(out);
    }

    private static String text(final ByteBlock block) {
        // ISO-8859-1 maps each byte to exactly one char, so no byte is dropped or replaced.
        return new String(block.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private static int readShort(final ByteBlock block, final int offset) {
        // Reads an unsigned big-endian 16-bit value from 0 to 65535, and throws
        // IndexOutOfBoundsException when fewer than two bytes remain.
        return ((block.get(offset) & 0xff) << 8) | (block.get(offset + 1) & 0xff);
    }
}

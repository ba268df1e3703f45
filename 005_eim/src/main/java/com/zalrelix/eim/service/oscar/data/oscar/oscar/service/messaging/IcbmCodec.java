/*
 * Encodes and decodes the data of messaging SNACs for channel 1 text messages and typing notices.
 * encodeMessage and encodeTyping build the bytes that ConversationManager wraps in SEND and TYPING
 * commands. parseMessage and parseTyping read RECEIVE and TYPING data into an Incoming or a
 * TypingEvent, returning null for data they cannot use. Each packet starts with an 8-byte cookie,
 * a 16-bit channel and the screen name, and readText decodes the text fragments inside a message
 * TLV.
 */
package com.zalrelix.eim.service.oscar.data.oscar.oscar.service.messaging;

import com.zalrelix.eim.service.oscar.protocol.ByteBlock;
import com.zalrelix.eim.service.oscarimpl.protocol.ScreenName;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * The data of the messaging SNACs (family 0x04) for plain instant messages (ICBM channel 1) and
 * typing notifications. Everything is big-endian; a screen name has an 8-bit length.
 */
public final class IcbmCodec {
    public static final int FAMILY = 0x0004;
    public static final int ERROR = 0x0001;
    public static final int SEND = 0x0006;
    public static final int RECEIVE = 0x0007;
    public static final int TYPING = 0x0014;

    public static final int CHANNEL_IM = 0x0001;

    static final int TLV_MESSAGE = 0x0002;
    static final int TLV_REQUEST_ACK = 0x0003;
    static final int TLV_AUTO_RESPONSE = 0x0004;
    static final int TLV_STORE_OFFLINE = 0x0006;
    static final int TLV_USER_FLAGS = 0x0001;
    static final int TLV_OFFLINE_TIME = 0x0016;

    static final int CHARSET_ASCII = 0x0000;
    static final int CHARSET_UCS2 = 0x0002;
    static final int CHARSET_LATIN1 = 0x0003;

    private static final Charset UCS2 = Charset.forName("UTF-16BE");

    /**
     * A channel 1 message as received: sender, what the server says of the sender, the text and
     * when it was sent (the offline-message time, else the time it came).
     */
    public static final class Incoming {
        public final ScreenName from;
        public final BuddyMessageInfo info;
        public final SimpleMessage message;
        public final Date date;

        Incoming(final ScreenName from, final BuddyMessageInfo info, final SimpleMessage message, final Date date) {
            this.from = from;
            this.info = info;
            this.message = message;
            this.date = date;
        }
    }

    private IcbmCodec() {
    }

    private static void writeShort(final ByteArrayOutputStream out, final int value) {
        // Writes the high byte, then the low byte; ByteArrayOutputStream.write keeps only the low
        // 8 bits of each, so 0x0104 becomes 0x01 0x04.
        out.write(value >> 8);
        out.write(value);
    }

    private static void writeTlv(final ByteArrayOutputStream out, final int type, final byte[] data) {
        writeShort(out, type);
        // A TLV is its type, a 16-bit length, then the bytes; an empty array gives a 4-byte TLV
        // that carries only its type.
        writeShort(out, data.length);
        out.write(data, 0, data.length);
    }

    private static void writeScreenName(final ByteArrayOutputStream out, final String name) {
        final byte[] bytes = name.getBytes(StandardCharsets.US_ASCII);
        out.write(bytes.length);
        out.write(bytes, 0, bytes.length);
    }

    private static int readShort(final ByteBlock block, final int offset) {
        return ((block.get(offset) & 0xff) << 8) | (block.get(offset + 1) & 0xff);
    }

    /**
     * The data of a SEND: cookie, channel 1, the buddy, the text (ASCII when it is, else UCS-2)
     * and the flags of the message.
     */
    public static byte[] encodeMessage(final byte[] cookie, final String buddy, final SimpleMessage message) {
        // A null text is sent as an empty one. The text counts as ASCII only when every char is
        // below 0x80; a single other char makes the whole text UCS-2, at two bytes per char.
        final String text = null == message.getText() ? "" : message.getText();
        boolean ascii = true;
        for (int i = 0; i < text.length(); i++) {
            ascii &= text.charAt(i) < 0x80;
        }
        final byte[] textBytes = text.getBytes(ascii ? StandardCharsets.US_ASCII : UCS2);

        final ByteArrayOutputStream fragments = new ByteArrayOutputStream();
        // capabilities fragment: text
        fragments.write(0x05);
        fragments.write(0x01);
        writeShort(fragments, 1);
        fragments.write(0x01);
        // text fragment
        fragments.write(0x01);
        fragments.write(0x01);
        // The length counts the 4 bytes of charset and subset plus the text: "hi" gives 6, with
        // charset 0 and 2 text bytes.
        writeShort(fragments, 4 + textBytes.length);
        writeShort(fragments, ascii ? CHARSET_ASCII : CHARSET_UCS2);
        writeShort(fragments, 0x0000);
        fragments.write(textBytes, 0, textBytes.length);

        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Only the first 8 bytes of the cookie are written, so the array must hold at least 8.
        out.write(cookie, 0, 8);
        writeShort(out, CHANNEL_IM);
        writeScreenName(out, buddy);
        writeTlv(out, TLV_MESSAGE, fragments.toByteArray());
        // Auto-response and store-offline are flags sent as empty TLVs; their presence alone
        // carries the meaning.
        if (message.isAutoResponse()) {
            writeTlv(out, TLV_AUTO_RESPONSE, new byte[0]);
        }
        if (message.isStoreOffline()) {
            writeTlv(out, TLV_STORE_OFFLINE, new byte[0]);
        }
        return out.toByteArray();
    }

    /** The data of a TYPING: an empty cookie, channel 1, the buddy and the state code. */
    public static byte[] encodeTyping(final String buddy, final TypingState state) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[8], 0, 8);
        writeShort(out, CHANNEL_IM);
        writeScreenName(out, buddy);
        writeShort(out, state.getCode());
        return out.toByteArray();
    }

    /**
     * Reads a RECEIVE; null for a channel other than 1 or a message without text.
     */
    public static Incoming parseMessage(final ByteBlock data, final Date now) {
        // The data needs the cookie, the channel and the name length byte, 11 bytes in all, and
        // the channel at offset 8 must be 1.
        if (data.getLength() < 11 || CHANNEL_IM != readShort(data, 8)) {
            return null;
        }
        int pos = 10;
        final int nameLength = data.get(pos) & 0xff;
        final ScreenName from = new ScreenName(new String(data.subBlock(pos + 1, nameLength).toByteArray(), StandardCharsets.US_ASCII));
        pos += 1 + nameLength;
        // After the name come the sender's warning level and the count of user info TLVs that
        // precede the message TLVs.
        final int warning = readShort(data, pos);
        final int userTlvs = readShort(data, pos + 2);
        pos += 4;
        int userFlags = -1;
        // the user info TLVs, then the message TLVs up to the end
        String text = null;
        boolean auto = false;
        Date date = now;
        // The loop stops at the end of the data, or at a TLV whose length runs past it; the TLVs
        // read so far still count. The first userTlvs TLVs are user info, and only type 1 with at
        // least 2 bytes is kept from them.
        for (int i = 0; pos + 4 <= data.getLength(); i++) {
            final int type = readShort(data, pos);
            final int length = readShort(data, pos + 2);
            if (pos + 4 + length > data.getLength()) {
                break;
            }
            final ByteBlock value = data.subBlock(pos + 4, length);
            if (i < userTlvs) {
                if (TLV_USER_FLAGS == type && length >= 2) {
                    userFlags = readShort(value, 0);
                }
            } else if (TLV_MESSAGE == type) {
                text = readText(value);
            } else if (TLV_AUTO_RESPONSE == type) {
                auto = true;
            } else if (TLV_OFFLINE_TIME == type && length >= 4) {
                // The offline time is 32-bit seconds since the epoch, built from two shorts: 00 00
                // 00 3C gives 60 seconds, so Date(60000). Without it the date stays now.
                date = new Date(1000L * (((long) readShort(value, 0) << 16) | readShort(value, 2)));
            }
            pos += 4 + length;
        }
        // A message with no text TLV, or whose fragments hold no text, is not returned.
        if (null == text) {
            return null;
        }
        // Received messages get format 0 and storeOffline false.
        return new Incoming(from, new BuddyMessageInfo(warning, userFlags), new SimpleMessage(text, 0, auto, false), date);
    }

    /** The text fragments (id 1) of message data, joined, each decoded by its charset. */
    static String readText(final ByteBlock fragments) {
        final StringBuilder text = new StringBuilder();
        boolean found = false;
        int pos = 0;
        // Each fragment is an id byte, a version byte that is skipped, a 16-bit length and its
        // data; a fragment that runs past the end stops the reading.
        while (pos + 4 <= fragments.getLength()) {
            final int id = fragments.get(pos) & 0xff;
            final int length = readShort(fragments, pos + 2);
            if (pos + 4 + length > fragments.getLength()) {
                break;
            }
            // Text data starts with a 16-bit charset and a skipped 16-bit subset, and shorter text
            // fragments are passed over. Charset 2 decodes as UTF-16BE, 3 as Latin-1 and any other
            // value as ASCII. Several text fragments are joined in order.
            if (0x01 == id && length >= 4) {
                final int charset = readShort(fragments, pos + 4);
                final byte[] bytes = fragments.subBlock(pos + 8, length - 4).toByteArray();
                text.append(new String(bytes, CHARSET_UCS2 == charset ? UCS2
                        : (CHARSET_LATIN1 == charset ? StandardCharsets.ISO_8859_1 : StandardCharsets.US_ASCII)));
                found = true;
            }
            pos += 4 + length;
        }
        return found ? text.toString() : null;
    }

    /** Reads a TYPING as the event of its buddy; null for an unknown state. */
    public static TypingEvent parseTyping(final ByteBlock data, final Date now) {
        if (data.getLength() < 11) {
            return null;
        }
        final int nameLength = data.get(10) & 0xff;
        // The channel is not checked here. With a 5-byte name the data needs 18 bytes: the name at
        // offsets 11 to 15 and the state code at 16 and 17.
        if (data.getLength() < 11 + nameLength + 2) {
            return null;
        }
        final String name = new String(data.subBlock(11, nameLength).toByteArray(), StandardCharsets.US_ASCII);
        final TypingState state = TypingState.of(readShort(data, 11 + nameLength));
        return null == state ? null : new TypingEvent(new ScreenName(name), now, state);
    }
}

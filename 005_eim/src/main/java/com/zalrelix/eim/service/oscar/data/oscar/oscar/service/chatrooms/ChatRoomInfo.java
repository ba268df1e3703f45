package com.zalrelix.eim.service.oscar.data.oscar.oscar.service.chatrooms;

import com.zalrelix.eim.service.oscar.protocol.ByteBlock;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Where a chat room is: exchange, cookie and instance; with the room's name and its fully
 * qualified name once the server told them.
 */
public final class ChatRoomInfo {
    /** The exchange of rooms that users create. */
    public static final int USER_EXCHANGE = 4;
    public static final int TLV_FULL_NAME = 0x006A;
    public static final int TLV_NAME = 0x00D3;

    private final int exchange;
    private final String cookie;
    private final int instance;
    private final String roomName;
    private final String fullRoomName;

    public ChatRoomInfo(final int exchange, final String cookie, final int instance, final String roomName, final String fullRoomName) {
        this.exchange = exchange;
        this.cookie = cookie;
        this.instance = instance;
        this.roomName = roomName;
        this.fullRoomName = null == fullRoomName ? roomName : fullRoomName;
    }

    /**
     * Reads exchange (16 bits), cookie (8-bit length), instance (16 bits) and, when the detail
     * level and TLVs follow, the names among them.
     *
     * @param roomName the name to keep when the block names none
     */
    public static ChatRoomInfo read(final ByteBlock data, final int offset, final String roomName) {
        int pos = offset;
        final int exchange = readShort(data, pos);
        final int cookieLength = data.get(pos + 2) & 0xff;
        final String cookie = new String(data.subBlock(pos + 3, cookieLength).toByteArray(), StandardCharsets.US_ASCII);
        pos += 3 + cookieLength;
        final int instance = readShort(data, pos);
        pos += 2;
        String name = roomName;
        String fullName = null;
        if (pos + 3 <= data.getLength()) {
            final int count = readShort(data, pos + 1);
            pos += 3;
            for (int i = 0; i < count && pos + 4 <= data.getLength(); i++) {
                final int type = readShort(data, pos);
                final int length = readShort(data, pos + 2);
                pos += 4;
                if (pos + length > data.getLength()) {
                    break;
                }
                final String text = new String(data.subBlock(pos, length).toByteArray(), StandardCharsets.UTF_8);
                if (TLV_NAME == type) {
                    name = text;
                } else if (TLV_FULL_NAME == type) {
                    fullName = text;
                }
                pos += length;
            }
        }
        return new ChatRoomInfo(exchange, cookie, instance, name, fullName);
    }

    private static int readShort(final ByteBlock data, final int offset) {
        return ((data.get(offset) & 0xff) << 8) | (data.get(offset + 1) & 0xff);
    }

    /** Exchange, cookie and instance, as the chat service request and invitations carry them. */
    public byte[] toBytes() {
        final byte[] cookieBytes = cookie.getBytes(StandardCharsets.US_ASCII);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(exchange >> 8);
        out.write(exchange);
        out.write(cookieBytes.length);
        out.write(cookieBytes, 0, cookieBytes.length);
        out.write(instance >> 8);
        out.write(instance);
        return out.toByteArray();
    }

    public int getExchange() {
        return exchange;
    }

    public String getCookie() {
        return cookie;
    }

    public int getInstance() {
        return instance;
    }

    public String getRoomName() {
        return roomName;
    }

    public String getFullRoomName() {
        return fullRoomName;
    }

    @Override
    public String toString() {
        return "ChatRoomInfo{" + roomName + ", exchange=" + exchange + ", cookie=" + cookie + ", instance=" + instance + '}';
    }
}

/*
 * Tracks one chat room from creation to its end. The manager drives its state through setState,
 * connected and connectionLost, and once connected the room listens on its chat server processor.
 * Join and leave notices update a member set and go to listeners, received messages are decoded
 * and passed on, and sendMessage encodes text for the same processor. CLOSED, CLOSED_ON_PURPOSE
 * and FAILED are final, and reaching one makes the manager forget the room. State, room info,
 * processor and members are guarded by this object's lock; listeners are called without it.
 */
package com.zalrelix.eim.service.oscar.data.oscar.oscar.service.chatrooms;

import com.zalrelix.eim.service.aim.core.packet.SnacCommand;
import com.zalrelix.eim.service.aim.core.packet.SnacPacket;
import com.zalrelix.eim.service.oscar.data.oscar.oscar.service.status.UserInfoBlock;
import com.zalrelix.eim.service.oscar.protocol.ByteBlock;
import com.zalrelix.eim.service.oscarimpl.protocol.ScreenName;
import com.zalrelix.eim.service.snac.factory.Request;
import com.zalrelix.eim.service.snac.factory.SnacPacketEvent;
import com.zalrelix.eim.service.snac.factory.SnacProcessor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One chat room on its own connection to the chat server (family 0x000e): members joining (0x03)
 * and leaving (0x04), messages received (0x06) and sent (0x05). A message is a random 8-byte
 * cookie, channel 3 and TLVs: 0x01 public, 0x06 reflect, 0x05 the message info (0x01 text,
 * 0x02 charset, 0x03 language); a received one also holds the sender's user info in 0x03.
 */
public final class ChatRoomSession implements SnacProcessor.PacketListener {
    public static final int FAMILY = 0x000E;
    public static final int USERS_JOINED = 0x0003;
    public static final int USERS_LEFT = 0x0004;
    public static final int SEND_MESSAGE = 0x0005;
    public static final int MESSAGE_RECEIVED = 0x0006;
    /** The longest message text the chat server takes, in bytes. */
    public static final int MAX_MESSAGE_LENGTH = 1024;

    private final ChatRoomManager manager;
    private final ChatInvitation invitation;
    private final List<ChatRoomSessionListener> listeners = new CopyOnWriteArrayList<ChatRoomSessionListener>();
    /**
     * Current members; since ChatRoomMember compares by screen name, one entry per name.
     */
    private final Set<ChatRoomMember> members = new HashSet<ChatRoomMember>();
    private final SecureRandom random = new SecureRandom();
    /**
     * Replaced once, when navigation replies for a room joined by name.
     */
    private ChatRoomInfo roomInfo;
    private ChatSessionState state = ChatSessionState.INITIALIZING;
    /**
     * Null until connected; sendMessage refuses to send before then.
     */
    private SnacProcessor processor;

    ChatRoomSession(final ChatRoomManager manager, final ChatRoomInfo roomInfo, final ChatInvitation invitation) {
        this.manager = manager;
        this.roomInfo = roomInfo;
        this.invitation = invitation;
    }

    public void addListener(final ChatRoomSessionListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(final ChatRoomSessionListener listener) {
        listeners.remove(listener);
    }

    public synchronized ChatRoomInfo getRoomInfo() {
        return roomInfo;
    }

    /** The invitation the room was joined from, or null when it was joined by name. */
    public ChatInvitation getInvitation() {
        return invitation;
    }

    public synchronized ChatSessionState getState() {
        return state;
    }

    public synchronized Set<ChatRoomMember> getMembers() {
        // A copy, so callers can iterate while notices change the set.
        return new HashSet<ChatRoomMember>(members);
    }

    synchronized void setRoomInfo(final ChatRoomInfo info) {
        roomInfo = info;
    }

    void setState(final ChatSessionState newState) {
        final ChatSessionState old;
        synchronized (this) {
            old = state;
            // Repeats and any change after an end state are ignored, so listeners never see a room
            // leave an end state.
            if (old == newState || ChatSessionState.CLOSED == old || ChatSessionState.CLOSED_ON_PURPOSE == old || ChatSessionState.FAILED == old) {
                return;
            }
            state = newState;
        }
        // Listeners run outside the lock, so they may call back into this room.
        for (final ChatRoomSessionListener listener : listeners) {
            listener.stateChanged(this, old, newState);
        }
        if (ChatSessionState.CLOSED == newState || ChatSessionState.CLOSED_ON_PURPOSE == newState || ChatSessionState.FAILED == newState) {
            // Reached at most once per room, since later calls return early above.
            manager.roomEnded(this);
        }
    }

    /** The chat server's connection is signed on: the room is entered. */
    void connected(final SnacProcessor snacs) {
        synchronized (this) {
            // The processor is set before the state becomes INROOM, so a listener reacting to
            // INROOM can already send.
            processor = snacs;
        }
        snacs.addPacketListener(this);
        setState(ChatSessionState.INROOM);
    }

    /**
     * Sends the text to the room: plain ASCII as "us-ascii", anything else as UTF-16 ("unicode-2-0").
     *
     * @throws ChatEncodingException when the encoded text is longer than the server takes
     */
    public void sendMessage(final String text) throws ChatEncodingException {
        // Text that US-ASCII can encode goes as one byte per character; anything else as UTF-16BE,
        // two bytes per BMP character.
        final boolean ascii = StandardCharsets.US_ASCII.newEncoder().canEncode(text);
        final byte[] bytes = text.getBytes(ascii ? StandardCharsets.US_ASCII : StandardCharsets.UTF_16BE);
        // The limit counts encoded bytes: 600 ASCII characters make 600 bytes and pass, but 600
        // non-ASCII characters make 1200 and throw.
        if (bytes.length > MAX_MESSAGE_LENGTH) {
            throw new ChatEncodingException("Chat message of " + bytes.length + " bytes is longer than " + MAX_MESSAGE_LENGTH);
        }
        final SnacProcessor snacs;
        synchronized (this) {
            snacs = processor;
        }
        // The length is checked first, so oversized text throws ChatEncodingException even before
        // the room is connected.
        if (null == snacs) {
            throw new IllegalStateException("Not in the room: " + getState());
        }
        final ByteArrayOutputStream info = new ByteArrayOutputStream();
        writeTlv(info, 0x0001, bytes);
        writeTlv(info, 0x0002, (ascii ? "us-ascii" : "unicode-2-0").getBytes(StandardCharsets.US_ASCII));
        writeTlv(info, 0x0003, "en".getBytes(StandardCharsets.US_ASCII));
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] cookie = new byte[8];
        random.nextBytes(cookie);
        // Body: random 8-byte cookie, channel 3 as bytes 00 03, empty TLVs 0x0001 and 0x0006, then
        // the message info in 0x0005.
        out.write(cookie, 0, cookie.length);
        out.write(0);
        out.write(3);
        writeTlv(out, 0x0001, new byte[0]);
        writeTlv(out, 0x0006, new byte[0]);
        writeTlv(out, 0x0005, info.toByteArray());
        final byte[] data = out.toByteArray();
        snacs.sendRequest(new Request(new SnacCommand(FAMILY, SEND_MESSAGE) {
            @Override
            public void writeData(final OutputStream stream) throws IOException {
                stream.write(data);
            }
        }, null));
    }

    /** Invites the buddy to this room over the sign-on connection. */
    public void invite(final ScreenName buddy, final String message) {
        manager.sendInvitation(this, buddy, message);
    }

    /** Leaves the room. */
    public void close() {
        // The connection is dropped from the manager first; a second close then finds none and
        // setState ignores it.
        manager.closeConnection(this);
        setState(ChatSessionState.CLOSED_ON_PURPOSE);
    }

    /** The connection ended without close. */
    void connectionLost(final boolean wasInRoom) {
        // Has no effect once the room has already reached an end state.
        setState(wasInRoom ? ChatSessionState.CLOSED : ChatSessionState.FAILED);
    }

    void invitationRejected(final String by) {
        for (final ChatRoomSessionListener listener : listeners) {
            listener.invitationRejected(this, by);
        }
    }

    public void onSnacPacket(final SnacPacketEvent event) {
        final SnacPacket packet = event.getSnacPacket();
        if (FAMILY != packet.getFamily()) {
            return;
        }
        final ByteBlock data = packet.getData();
        if (USERS_JOINED == packet.getSubtype() || USERS_LEFT == packet.getSubtype()) {
            final Set<ChatRoomMember> changed = new HashSet<ChatRoomMember>();
            int pos = 0;
            // User info blocks follow each other to the end of the data; one that read rejects
            // ends the list, keeping those before it.
            while (pos < data.getLength()) {
                final UserInfoBlock block;
                try {
                    block = UserInfoBlock.read(data, pos);
                } catch (IllegalArgumentException cutShort) {
                    break;
                }
                pos = block.getEnd();
                changed.add(new ChatRoomMember(block));
            }
            // The set is updated under the lock; listeners then get the fresh set built for this
            // packet.
            synchronized (this) {
                if (USERS_JOINED == packet.getSubtype()) {
                    members.addAll(changed);
                } else {
                    members.removeAll(changed);
                }
            }
            for (final ChatRoomSessionListener listener : listeners) {
                if (USERS_JOINED == packet.getSubtype()) {
                    listener.usersJoined(this, changed);
                } else {
                    listener.usersLeft(this, changed);
                }
            }
        } else if (MESSAGE_RECEIVED == packet.getSubtype()) {
            onMessage(data);
        }
    }

    private void onMessage(final ByteBlock data) {
        ChatRoomMember from = null;
        String text = null;
        String charset = "us-ascii";
        // Received TLVs start at 10, after the 8-byte cookie and 2-byte channel.
        int pos = 10;
        while (pos + 4 <= data.getLength()) {
            final int type = readShort(data, pos);
            final int length = readShort(data, pos + 2);
            pos += 4;
            if (pos + length > data.getLength()) {
                break;
            }
            final ByteBlock value = data.subBlock(pos, length);
            if (0x0003 == type) {
                try {
                    // A sender block that cannot be read clears from, so the message is dropped
                    // unless a later TLV 0x0003 reads.
                    from = new ChatRoomMember(UserInfoBlock.read(value, 0));
                } catch (IllegalArgumentException cutShort) {
                    from = null;
                }
            } else if (0x0005 == type) {
                int at = 0;
                byte[] raw = null;
                while (at + 4 <= value.getLength()) {
                    final int infoType = readShort(value, at);
                    final int infoLength = readShort(value, at + 2);
                    at += 4;
                    if (at + infoLength > value.getLength()) {
                        break;
                    }
                    // Inside 0x0005, TLV 0x0001 is the raw text and 0x0002 the charset name;
                    // decoding waits until the whole block is read, so their order does not
                    // matter.
                    if (0x0001 == infoType) {
                        raw = value.subBlock(at, infoLength).toByteArray();
                    } else if (0x0002 == infoType) {
                        charset = new String(value.subBlock(at, infoLength).toByteArray(), StandardCharsets.US_ASCII);
                    }
                    at += infoLength;
                }
                if (null != raw) {
                    // "unicode-2-0" decodes as UTF-16BE, names starting with "utf-8" as UTF-8, and
                    // anything else, including the default us-ascii, as ISO-8859-1, which maps
                    // ASCII bytes unchanged.
                    text = new String(raw, charset.toLowerCase().startsWith("unicode") ? StandardCharsets.UTF_16BE
                            : (charset.toLowerCase().startsWith("utf-8") ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1));
                }
            }
            pos += length;
        }
        // A message needs both a readable sender and text; otherwise listeners hear nothing.
        if (null == from || null == text) {
            return;
        }
        final ChatMessage message = new ChatMessage(text);
        for (final ChatRoomSessionListener listener : listeners) {
            listener.messageReceived(this, from, message);
        }
    }

    /**
     * Writes a big-endian 2-byte type and 2-byte length, then the value; type 0x2711 with a 3-byte
     * value gives 27 11 00 03 and the three bytes.
     */
    static void writeTlv(final ByteArrayOutputStream out, final int type, final byte[] value) {
        out.write(type >> 8);
        out.write(type);
        out.write(value.length >> 8);
        out.write(value.length);
        out.write(value, 0, value.length);
    }

    private static int readShort(final ByteBlock data, final int offset) {
        // Unsigned big-endian 16-bit read: bytes 0x00 0x0e give 14.
        return ((data.get(offset) & 0xff) << 8) | (data.get(offset + 1) & 0xff);
    }

    @Override
    public String toString() {
        return "ChatRoomSession{" + getRoomInfo().getRoomName() + ", " + getState() + '}';
    }
}

/*
 * Keeps a session's chat rooms and the invitations to them. Joining by name goes through one
 * shared navigation connection. The first join asks the session for it, and later joins queue
 * until it arrives. Each queued room is then created there, and the room info in the reply is used
 * to request the room's own chat connection. Joining from an invitation skips navigation and
 * connects directly. Invitations are sent and refused as rendezvous messages on the sign-on
 * connection, which attach must hook up; incoming proposals go to the invitation listeners, and
 * refusals are matched by cookie to the inviting room. The maps and flags are guarded by this
 * object's lock, and rooms drop out through roomEnded once they reach an end state.
 */
package com.zalrelix.eim.service.oscar.data.oscar.oscar.service.chatrooms;

import com.zalrelix.eim.service.aim.core.packet.SnacCommand;
import com.zalrelix.eim.service.aim.core.packet.SnacPacket;
import com.zalrelix.eim.service.oscar.ChatInvitationListener;
import com.zalrelix.eim.service.oscar.data.oscar.OscarSession;
import com.zalrelix.eim.service.oscar.data.oscar.oscar.service.status.UserInfoBlock;
import com.zalrelix.eim.service.oscar.protocol.ByteBlock;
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
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The chat rooms of a session. A room is created or found by name through the chat navigation
 * server (family 0x000d, create 0x08, reply 0x09 with the room info in TLV 0x04); each room then
 * has its own connection to the chat server (family 0x000e), asked for with the room info.
 * Invitations travel as ICBM rendezvous messages (family 0x0004, channel 2) with the chat
 * capability: type 0 proposes, type 1 refuses; TLV 0x2711 holds the room info, 0x0c the text.
 */
public final class ChatRoomManager implements SnacProcessor.PacketListener {
    public static final int FAMILY_NAV = 0x000D;
    public static final int NAV_CREATE = 0x0008;
    public static final int NAV_INFO = 0x0009;
    public static final int FAMILY_ICBM = 0x0004;
    public static final int ICBM_SEND = 0x0006;
    public static final int ICBM_RECEIVED = 0x0007;
    public static final int CHANNEL_RENDEZVOUS = 2;
    public static final int RENDEZVOUS_PROPOSE = 0;
    public static final int RENDEZVOUS_CANCEL = 1;
    public static final int TLV_RENDEZVOUS = 0x0005;
    public static final int TLV_INVITATION_TEXT = 0x000C;
    public static final int TLV_ROOM = 0x2711;

    /** The chat capability {748F2420-6287-11D1-8222-444553540000}. */
    static final byte[] CHAT_CAPABILITY = {
        0x74, (byte) 0x8F, 0x24, 0x20, 0x62, (byte) 0x87, 0x11, (byte) 0xD1,
        (byte) 0x82, 0x22, 0x44, 0x45, 0x53, 0x54, 0x00, 0x00
    };

    private final OscarSession session;
    /**
     * A copy-on-write list lets listeners be added or removed while onRendezvous iterates it
     * without taking the lock.
     */
    private final List<ChatInvitationListener> invitationListeners = new CopyOnWriteArrayList<ChatInvitationListener>();
    /**
     * Rooms keyed by the name they were joined with: the requested name, or for an invitation the
     * name cut from the room cookie.
     */
    private final Map<String, ChatRoomSession> rooms = new HashMap<String, ChatRoomSession>();
    /**
     * The chat server processor of each connected room, filled by connect and emptied by
     * closeConnection or roomEnded.
     */
    private final Map<ChatRoomSession, SnacProcessor> connections = new HashMap<ChatRoomSession, SnacProcessor>();
    /**
     * Rooms we sent invitations for, keyed by Arrays.toString of the cookie, because byte arrays
     * used as keys compare by identity rather than content.
     */
    private final Map<String, ChatRoomSession> sentInvitations = new HashMap<String, ChatRoomSession>();
    /**
     * Rooms whose create request waits for the navigation connection; emptied when it connects or
     * fails, or on detach.
     */
    private final List<ChatRoomSession> waitingForNavigation = new ArrayList<ChatRoomSession>();
    private final SecureRandom random = new SecureRandom();
    /**
     * The shared navigation processor, null until serviceConnected and again after it closes or
     * the session detaches.
     */
    private SnacProcessor navigation;
    /**
     * True from the first navigation request until it fails, closes or the session detaches; it
     * stops joinRoom from requesting navigation a second time while one request is pending.
     */
    private boolean navigationRequested = false;

    public ChatRoomManager(final OscarSession session) {
        this.session = session;
    }

    public void addInvitationListener(final ChatInvitationListener listener) {
        // Adding a listener twice is ignored, so each listener hears each invitation once.
        if (!invitationListeners.contains(listener)) {
            invitationListeners.add(listener);
        }
    }

    public void removeInvitationListener(final ChatInvitationListener listener) {
        invitationListeners.remove(listener);
    }

    /** Follows the invitations on the sign-on connection. */
    public void attach(final SnacProcessor signOn) {
        // Without this call onSnacPacket never sees the sign-on connection's packets, so
        // invitations and refusals go unnoticed.
        signOn.addPacketListener(this);
    }

    /** The session ended: every room is gone. */
    public void detach() {
        final List<ChatRoomSession> ended;
        synchronized (this) {
            navigation = null;
            navigationRequested = false;
            waitingForNavigation.clear();
            // Rooms are copied under the lock and told outside it; each connectionLost ends in
            // roomEnded, which removes from rooms, so iterating the live map would change it
            // underneath the loop.
            ended = new ArrayList<ChatRoomSession>(rooms.values());
        }
        for (final ChatRoomSession room : ended) {
            // A room still INROOM ends as CLOSED, any other as FAILED; rooms already ended ignore
            // the call.
            room.connectionLost(ChatSessionState.INROOM == room.getState());
        }
    }

    /** The room of that name (or fully qualified name) that is joined or being joined, else null. */
    public synchronized ChatRoomSession findRoom(final String name) {
        // The joined name is tried first, then every room's full name; with several matches the
        // first in HashMap order wins.
        final ChatRoomSession room = rooms.get(name);
        if (null != room) {
            return room;
        }
        for (final ChatRoomSession other : rooms.values()) {
            if (name.equals(other.getRoomInfo().getFullRoomName())) {
                return other;
            }
        }
        return null;
    }

    /**
     * Creates the room of that name, or enters it when it exists; the room tells its listeners
     * when it is entered.
     */
    public ChatRoomSession joinRoom(final String name) {
        // The cookie "create" and instance 0xffff only form the request sent to navigation; create
        // replaces this info with the server's reply.
        final ChatRoomSession room = new ChatRoomSession(this, new ChatRoomInfo(ChatRoomInfo.USER_EXCHANGE, "create", 0xffff, name, null), null);
        final SnacProcessor nav;
        boolean request = false;
        synchronized (this) {
            // A second join under the same name replaces the map entry; the earlier session keeps
            // running, but findRoom no longer returns it.
            rooms.put(name, room);
            nav = navigation;
            // With no navigation yet, the room is queued; only the join that flips
            // navigationRequested calls requestService.
            if (null == nav) {
                waitingForNavigation.add(room);
                if (!navigationRequested) {
                    navigationRequested = true;
                    request = true;
                }
            }
        }
        room.setState(ChatSessionState.CONNECTING);
        if (request) {
            session.requestService(FAMILY_NAV, null, new OscarSession.ServiceConnectionListener() {
                public void serviceConnected(final int family, final SnacProcessor snacs) {
                    final List<ChatRoomSession> waiting;
                    synchronized (ChatRoomManager.this) {
                        // The queue is copied and cleared under the lock, then each room gets its
                        // create request; joins after this see navigation set and create directly.
                        navigation = snacs;
                        waiting = new ArrayList<ChatRoomSession>(waitingForNavigation);
                        waitingForNavigation.clear();
                    }
                    for (final ChatRoomSession each : waiting) {
                        create(snacs, each);
                    }
                }

                public void serviceFailed(final int family) {
                    final List<ChatRoomSession> waiting;
                    synchronized (ChatRoomManager.this) {
                        // Clearing the flag lets the next joinRoom ask for navigation again, while
                        // the rooms queued now end as FAILED.
                        navigationRequested = false;
                        waiting = new ArrayList<ChatRoomSession>(waitingForNavigation);
                        waitingForNavigation.clear();
                    }
                    for (final ChatRoomSession each : waiting) {
                        each.connectionLost(false);
                    }
                }

                public void serviceClosed(final int family, final SnacProcessor snacs) {
                    synchronized (ChatRoomManager.this) {
                        // Only navigation is forgotten; rooms already created keep their own chat
                        // connections.
                        navigation = null;
                        navigationRequested = false;
                    }
                }
            });
        } else if (null != nav) {
            create(nav, room);
        }
        return room;
    }

    /** Enters the room an invitation named. */
    ChatRoomSession joinRoom(final ChatRoomInfo info, final ChatInvitation invitation) {
        final ChatRoomSession room = new ChatRoomSession(this, info, invitation);
        synchronized (this) {
            rooms.put(info.getRoomName(), room);
        }
        room.setState(ChatSessionState.CONNECTING);
        connect(room);
        return room;
    }

    /** Asks the navigation server to create (or find) the room. */
    private void create(final SnacProcessor nav, final ChatRoomSession room) {
        // The requested name is captured now because setRoomInfo replaces the info when the reply
        // arrives, and readRoomInfo needs the requested name.
        final String name = room.getRoomInfo().getRoomName();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] info = room.getRoomInfo().toBytes();
        out.write(info, 0, info.length);
        // After the room info come the bytes 1, 0 and 3, then exactly three TLVs: the name, 0x00d6
        // holding us-ascii and 0x00d7 holding en.
        out.write(1);
        out.write(0);
        out.write(3);
        ChatRoomSession.writeTlv(out, ChatRoomInfo.TLV_NAME, name.getBytes(StandardCharsets.UTF_8));
        ChatRoomSession.writeTlv(out, 0x00D6, "us-ascii".getBytes(StandardCharsets.US_ASCII));
        ChatRoomSession.writeTlv(out, 0x00D7, "en".getBytes(StandardCharsets.US_ASCII));
        final byte[] data = out.toByteArray();
        nav.sendRequest(new Request(new SnacCommand(FAMILY_NAV, NAV_CREATE) {
            @Override
            public void writeData(final OutputStream stream) throws IOException {
                stream.write(data);
            }
        }, new Request.Listener() {
            public void onSent(final SnacRequestSentEvent event) {
            }

            // A reply that readRoomInfo rejects makes the room FAILED, as a timeout does;
            // otherwise the server's info replaces the placeholder before the chat connection is
            // requested.
            public void onResponse(final SnacResponseEvent event) {
                final ChatRoomInfo info = readRoomInfo(event.getSnacPacket(), name);
                if (null == info) {
                    room.connectionLost(false);
                    return;
                }
                room.setRoomInfo(info);
                connect(room);
            }

            public void onTimeout(final SnacRequestTimeoutEvent event) {
                room.connectionLost(false);
            }
        }));
    }

    /** The room info in TLV 0x0004 of a navigation reply, or null. */
    static ChatRoomInfo readRoomInfo(final SnacPacket packet, final String name) {
        // The reply data is scanned as TLVs of 2-byte type, 2-byte length and value; for example
        // 00 04 00 0a followed by ten bytes yields room info read from those ten bytes.
        if (FAMILY_NAV != packet.getFamily() || NAV_INFO != packet.getSubtype()) {
            return null;
        }
        final ByteBlock data = packet.getData();
        int pos = 0;
        while (pos + 4 <= data.getLength()) {
            final int type = readShort(data, pos);
            final int length = readShort(data, pos + 2);
            pos += 4;
            // A length running past the data ends the scan with null rather than reading beyond
            // it.
            if (pos + length > data.getLength()) {
                return null;
            }
            if (0x0004 == type) {
                try {
                    return ChatRoomInfo.read(data.subBlock(pos, length), 0, name);
                } catch (IndexOutOfBoundsException cutShort) {
                    return null;
                }
            }
            pos += length;
        }
        return null;
    }

    /** Asks for the chat server's connection of the room. */
    private void connect(final ChatRoomSession room) {
        final ByteArrayOutputStream tlv = new ByteArrayOutputStream();
        // The room info goes as TLV 0x0001 in the service request for family 0x000e.
        ChatRoomSession.writeTlv(tlv, 0x0001, room.getRoomInfo().toBytes());
        session.requestService(ChatRoomSession.FAMILY, tlv.toByteArray(), new OscarSession.ServiceConnectionListener() {
            public void serviceConnected(final int family, final SnacProcessor snacs) {
                // The processor is recorded before connected makes the room INROOM, so
                // closeConnection can find it from any state listener called then.
                synchronized (ChatRoomManager.this) {
                    connections.put(room, snacs);
                }
                room.connected(snacs);
            }

            public void serviceFailed(final int family) {
                // A connection that never came up makes the room FAILED; one that closes later
                // makes it CLOSED, unless the room has already ended.
                room.connectionLost(false);
            }

            public void serviceClosed(final int family, final SnacProcessor snacs) {
                room.connectionLost(true);
            }
        });
    }

    void closeConnection(final ChatRoomSession room) {
        final SnacProcessor snacs;
        synchronized (this) {
            // Removed under the lock and closed outside it; a second call finds nothing and does
            // nothing.
            snacs = connections.remove(room);
        }
        if (null != snacs) {
            session.closeService(snacs);
        }
    }

    synchronized void roomEnded(final ChatRoomSession room) {
        // rooms and sentInvitations are keyed by name and cookie string, so the room is removed
        // through values(), which removes a single entry holding it.
        rooms.values().remove(room);
        connections.remove(room);
        sentInvitations.values().remove(room);
    }

    void sendInvitation(final ChatRoomSession room, final ScreenName buddy, final String message) {
        final byte[] cookie = new byte[8];
        // The 8-byte random cookie is recorded before sending so a refusal echoing it can be
        // matched in onRendezvous.
        random.nextBytes(cookie);
        synchronized (this) {
            sentInvitations.put(Arrays.toString(cookie), room);
        }
        final ByteArrayOutputStream rendezvous = new ByteArrayOutputStream();
        // TLV 0x000a holds 00 01 and TLV 0x000f is empty; a null message leaves out the text TLV,
        // and the room info always goes last in 0x2711.
        ChatRoomSession.writeTlv(rendezvous, 0x000A, new byte[] {0, 1});
        ChatRoomSession.writeTlv(rendezvous, 0x000F, new byte[0]);
        if (null != message) {
            ChatRoomSession.writeTlv(rendezvous, TLV_INVITATION_TEXT, message.getBytes(StandardCharsets.UTF_8));
        }
        ChatRoomSession.writeTlv(rendezvous, TLV_ROOM, room.getRoomInfo().toBytes());
        sendRendezvous(buddy, cookie, RENDEZVOUS_PROPOSE, rendezvous.toByteArray());
    }

    void rejectInvitation(final ChatInvitation invitation) {
        // A refusal reuses the inviter's name and cookie and carries no TLVs.
        sendRendezvous(invitation.getInviter(), invitation.getIcbmCookie(), RENDEZVOUS_CANCEL, new byte[0]);
    }

    private void sendRendezvous(final ScreenName buddy, final byte[] cookie, final int type, final byte[] tlvs) {
        final ByteArrayOutputStream block = new ByteArrayOutputStream();
        // Block layout: 2-byte type, 8-byte cookie, 16-byte capability, then TLVs, so TLVs start
        // at byte 26, where onRendezvous reads them.
        block.write(type >> 8);
        block.write(type);
        block.write(cookie, 0, cookie.length);
        block.write(CHAT_CAPABILITY, 0, CHAT_CAPABILITY.length);
        block.write(tlvs, 0, tlvs.length);
        final byte[] name = buddy.getNormalized().getBytes(StandardCharsets.US_ASCII);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ICBM body: the same cookie, channel 2 as bytes 00 02, one length byte, the normalized
        // ASCII screen name, then the block as TLV 0x0005.
        out.write(cookie, 0, cookie.length);
        out.write(0);
        out.write(CHANNEL_RENDEZVOUS);
        out.write(name.length);
        out.write(name, 0, name.length);
        ChatRoomSession.writeTlv(out, TLV_RENDEZVOUS, block.toByteArray());
        final byte[] data = out.toByteArray();
        session.sendSnac(new Request(new SnacCommand(FAMILY_ICBM, ICBM_SEND) {
            @Override
            public void writeData(final OutputStream stream) throws IOException {
                stream.write(data);
            }
        }, null));
    }

    /** Rendezvous messages with the chat capability: invitations, and refusals of ours. */
    public void onSnacPacket(final SnacPacketEvent event) {
        final SnacPacket packet = event.getSnacPacket();
        // Only incoming ICBM messages are examined: an 8-byte cookie, the 2-byte channel at offset
        // 8, then the sender's user info from offset 10.
        if (FAMILY_ICBM != packet.getFamily() || ICBM_RECEIVED != packet.getSubtype()) {
            return;
        }
        final ByteBlock data = packet.getData();
        // At least 11 bytes are needed to read the channel and start the user info; channels other
        // than 2 are ignored.
        if (data.getLength() < 11 || CHANNEL_RENDEZVOUS != readShort(data, 8)) {
            return;
        }
        final UserInfoBlock sender;
        try {
            // A sender block that UserInfoBlock.read rejects drops the packet.
            sender = UserInfoBlock.read(data, 10);
        } catch (IllegalArgumentException cutShort) {
            return;
        }
        // The TLVs after the sender block are scanned; the first 0x0005 TLV with at least 26 bytes
        // (type, cookie, capability) is handled, and the scan stops there.
        int pos = sender.getEnd();
        while (pos + 4 <= data.getLength()) {
            final int type = readShort(data, pos);
            final int length = readShort(data, pos + 2);
            pos += 4;
            if (pos + length > data.getLength()) {
                return;
            }
            if (TLV_RENDEZVOUS == type && length >= 26) {
                onRendezvous(sender.getScreenName(), data.subBlock(pos, length));
                return;
            }
            pos += length;
        }
    }

    private void onRendezvous(final ScreenName from, final ByteBlock block) {
        // Rendezvous blocks whose bytes 10 to 25 are not the chat capability are ignored.
        if (!Arrays.equals(CHAT_CAPABILITY, block.subBlock(10, 16).toByteArray())) {
            return;
        }
        final int type = readShort(block, 0);
        final byte[] cookie = block.subBlock(2, 8).toByteArray();
        // A refusal is matched by cookie and its entry removed, so a repeated refusal or one for a
        // cookie we never sent is ignored.
        if (RENDEZVOUS_CANCEL == type) {
            final ChatRoomSession room;
            synchronized (this) {
                room = sentInvitations.remove(Arrays.toString(cookie));
            }
            if (null != room) {
                room.invitationRejected(from.getFormatted());
            }
            return;
        }
        if (RENDEZVOUS_PROPOSE != type) {
            return;
        }
        String text = null;
        ChatRoomInfo info = null;
        // Proposal TLVs start after the 26-byte header; a truncated TLV ends the scan but keeps
        // what was already read.
        int pos = 26;
        while (pos + 4 <= block.getLength()) {
            final int tlvType = readShort(block, pos);
            final int length = readShort(block, pos + 2);
            pos += 4;
            if (pos + length > block.getLength()) {
                break;
            }
            if (TLV_INVITATION_TEXT == tlvType) {
                text = new String(block.subBlock(pos, length).toByteArray(), StandardCharsets.UTF_8);
            } else if (TLV_ROOM == tlvType) {
                try {
                    // The info is read without a name and rebuilt with the name cut from its
                    // cookie, the same name joinRoom(info, invitation) later keys the room by.
                    final ChatRoomInfo read = ChatRoomInfo.read(block.subBlock(pos, length), 0, null);
                    info = new ChatRoomInfo(read.getExchange(), read.getCookie(), read.getInstance(), roomName(read.getCookie()), null);
                } catch (IndexOutOfBoundsException cutShort) {
                    // A room TLV that cannot be read clears info, so the invitation is dropped
                    // unless a later room TLV reads.
                    info = null;
                }
            }
            pos += length;
        }
        // Without room info no invitation is raised; the text may still be null.
        if (null == info) {
            return;
        }
        final ChatInvitation invitation = new ChatInvitation(this, from, info, text, cookie);
        for (final ChatInvitationListener listener : invitationListeners) {
            listener.invitationReceived(this, invitation);
        }
    }

    /** A room cookie reads "exchange-instance-name"; the name is what follows the second dash. */
    static String roomName(final String cookie) {
        // For "4-0-Friends" first is 1 and second is 3, giving "Friends"; "4-0-a-b" gives "a-b",
        // and a cookie with fewer than two dashes is returned whole.
        final int first = cookie.indexOf('-');
        final int second = first < 0 ? -1 : cookie.indexOf('-', first + 1);
        return second < 0 ? cookie : cookie.substring(second + 1);
    }

    private static int readShort(final ByteBlock data, final int offset) {
        // Reads an unsigned big-endian 16-bit value: bytes 0x01 0x02 give 258.
        return ((data.get(offset) & 0xff) << 8) | (data.get(offset + 1) & 0xff);
    }
}

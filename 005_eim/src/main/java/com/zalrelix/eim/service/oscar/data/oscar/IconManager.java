/*
 * Tracks the icon hashes that buddies announce in the buddy-arrival SNACs of the sign-on
 * connection, and fetches icon data over a separate BART connection, telling listeners at each
 * step. The first request made before that connection exists asks the session for the service.
 * Later requests wait in a queue until serviceConnected sends them in order, or serviceFailed
 * reports each one as unsuccessful. The manager's lock guards bart, connecting and queued, while
 * sends and listener calls run outside it. detach must run when the session closes its
 * connections, so that the next request asks for a new one.
 */
package com.zalrelix.eim.service.oscar.data.oscar;

import com.zalrelix.eim.service.aim.core.packet.SnacCommand;
import com.zalrelix.eim.service.aim.core.packet.SnacPacket;
import com.zalrelix.eim.service.oscar.data.oscar.oscar.service.status.UserInfoBlock;
import com.zalrelix.eim.service.oscar.protocol.ByteBlock;
import com.zalrelix.eim.service.oscar.protocol.ByteValue;
import com.zalrelix.eim.service.oscar.protocol.snaccmd.IconInfo;
import com.zalrelix.eim.service.oscarimpl.protocol.ScreenName;
import com.zalrelix.eim.service.snac.factory.Request;
import com.zalrelix.eim.service.snac.factory.SnacPacketEvent;
import com.zalrelix.eim.service.snac.factory.SnacProcessor;
import com.zalrelix.eim.service.snac.factory.SnacRequestSentEvent;
import com.zalrelix.eim.service.snac.factory.SnacRequestTimeoutEvent;
import com.zalrelix.eim.service.snac.factory.SnacResponseEvent;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The icons of the buddies. The hashes come with the buddies' presence (BART items of the buddy
 * family arrivals); the icons themselves are fetched from the BART server (family 0x0010), whose
 * connection is asked for on the first request. A BART request (0x0006) names the buddy and one
 * item (type, flags, hash); the reply (0x0007) repeats them and carries the data.
 */
public final class IconManager implements SnacProcessor.PacketListener, OscarSession.ServiceConnectionListener {
    public static final int FAMILY_BUDDY = 0x0003;
    public static final int BUDDY_ARRIVED = 0x000B;
    public static final int FAMILY_BART = 0x0010;
    public static final int BART_REQUEST = 0x0006;
    public static final int BART_REPLY = 0x0007;
    /** BART item types: the buddy icon, and the animated icon given by its address. */
    public static final int TYPE_ICON = 0x0001;
    public static final int TYPE_ANIMATED = 0x0008;

    private final OscarSession session;
    /**
     * Copy-on-write, so listeners can be added or removed while a notification loop is iterating.
     */
    private final List<IconListener> listeners = new CopyOnWriteArrayList<IconListener>();
    /**
     * Each entry is {ScreenName, IconInfo, Boolean loadUrl}; serviceConnected and serviceFailed
     * read it back by these positions and casts.
     */
    private final List<Object[]> queued = new ArrayList<Object[]>();
    /**
     * Null until serviceConnected, and again after serviceClosed for this same processor or after
     * detach.
     */
    private SnacProcessor bart;
    /**
     * Set by the one request that asks for the service, so later requests only queue instead of
     * asking again.
     */
    private boolean connecting = false;

    public IconManager(final OscarSession session) {
        this.session = session;
    }

    public void addListener(final IconListener listener) {
        // The check keeps a listener from being added twice and so notified twice.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(final IconListener listener) {
        listeners.remove(listener);
    }

    /** Follows the buddy arrivals of the sign-on connection for the hashes. */
    void attach(final SnacProcessor signOn) {
        signOn.addPacketListener(this);
    }

    /** The BART connection went with the session. */
    synchronized void detach() {
        bart = null;
        connecting = false;
        queued.clear();
    }

    /**
     * Asks for the icon whose hash (lower-case hex) the buddy announced.
     */
    public void requestIcon(final ScreenName buddy, final String hash) {
        // The hash hex is turned into bytes by fromHex, and flags 1 is sent with the request.
        request(buddy, new IconInfo(TYPE_ICON, 1, ByteValue.fromBytes(fromHex(hash))), false);
    }

    /** Asks for the address of the buddy's animated icon, known by its id. */
    public void requestDevilUrl(final ScreenName buddy, final String id) {
        request(buddy, new IconInfo(TYPE_ANIMATED, 1, ByteValue.fromBytes(fromHex(id))), true);
    }

    private void request(final ScreenName buddy, final IconInfo icon, final boolean loadUrl) {
        final SnacProcessor processor;
        boolean connect = false;
        synchronized (this) {
            processor = bart;
            if (null == processor) {
                queued.add(new Object[] {buddy, icon, loadUrl});
                if (!connecting) {
                    connecting = true;
                    connect = true;
                }
            }
        }
        // requestPending is fired for every request, whether it is queued or sent at once, before
        // any reply can come.
        for (final IconListener listener : listeners) {
            listener.requestPending(this, buddy, icon, loadUrl);
        }
        // Only the call that set connecting asks for the service; a request that was queued while
        // a connection is pending just waits.
        if (connect) {
            session.requestService(FAMILY_BART, null, this);
        } else if (null != processor) {
            send(processor, buddy, icon, loadUrl);
        }
    }

    private void send(final SnacProcessor processor, final ScreenName buddy, final IconInfo icon, final boolean loadUrl) {
        final byte[] name = buddy.getNormalized().getBytes(StandardCharsets.US_ASCII);
        final byte[] hash = icon.getHash().toByteArray();
        // The body is the name length byte, the name, an item count of 1, the type (high byte,
        // then low byte, since write(int) keeps the low eight bits), the flags, the hash length
        // and the hash. For buddy "bob" with a 16-byte hash, that is 1+3+1+2+1+1+16 = 25 bytes.
        processor.sendRequest(new Request(new SnacCommand(FAMILY_BART, BART_REQUEST) {
            @Override
            public void writeData(final OutputStream out) throws IOException {
                out.write(name.length);
                out.write(name);
                out.write(1);
                out.write(icon.getType() >> 8);
                out.write(icon.getType());
                out.write(icon.getFlags());
                out.write(hash.length);
                out.write(hash);
            }
        }, new Request.Listener() {
            public void onSent(final SnacRequestSentEvent event) {
            }

            public void onResponse(final SnacResponseEvent event) {
                handleReply(buddy, icon, loadUrl, event.getSnacPacket());
            }

            public void onTimeout(final SnacRequestTimeoutEvent event) {
                // A timeout reaches listeners as a failed iconReceived with null data.
                fireReceived(buddy, icon, null, false, loadUrl);
            }
        }));
    }

    private void handleReply(final ScreenName buddy, final IconInfo icon, final boolean loadUrl, final SnacPacket packet) {
        // Any other family or subtype is reported as a failure.
        if (FAMILY_BART != packet.getFamily() || BART_REPLY != packet.getSubtype()) {
            fireReceived(buddy, icon, null, false, loadUrl);
            return;
        }
        final ByteBlock data = packet.getData();
        // Skips the name length byte and the name; for "bob" pos becomes 4, and the next 3 bytes
        // (type and flags) bring it to 7.
        int pos = 1 + (data.get(0) & 0xff);
        // type (16 bits), flags, hash length and hash
        pos += 3;
        // The hash length byte itself must lie inside the data.
        if (pos >= data.getLength()) {
            fireReceived(buddy, icon, null, false, loadUrl);
            return;
        }
        // With a 16-byte hash at pos 7, pos moves to 24, where the two-byte data length starts,
        // and the data starts at 26.
        pos += 1 + (data.get(pos) & 0xff);
        if (pos + 2 > data.getLength()) {
            fireReceived(buddy, icon, null, false, loadUrl);
            return;
        }
        final int length = ((data.get(pos) & 0xff) << 8) | (data.get(pos + 1) & 0xff);
        pos += 2;
        // A zero length means the server has no icon: it is reported as successful with null data.
        // A length running past the end is a failure.
        if (0 == length || pos + length > data.getLength()) {
            fireReceived(buddy, icon, null, 0 == length, loadUrl);
            return;
        }
        fireReceived(buddy, icon, ByteValue.fromBytes(data.subBlock(pos, length).toByteArray()), true, loadUrl);
    }

    private void fireReceived(final ScreenName buddy, final IconInfo icon, final ByteValue data, final boolean successful, final boolean loadUrl) {
        for (final IconListener listener : listeners) {
            listener.iconReceived(this, buddy, icon, data, successful, loadUrl);
        }
    }

    public void serviceConnected(final int family, final SnacProcessor processor) {
        final List<Object[]> waiting;
        synchronized (this) {
            // The processor is stored and the queue is taken under one lock, so a concurrent
            // request either joins the queue taken here or sees bart and sends directly.
            bart = processor;
            connecting = false;
            waiting = new ArrayList<Object[]>(queued);
            queued.clear();
        }
        // Sent outside the lock, in the order the requests were made.
        for (final Object[] request : waiting) {
            send(processor, (ScreenName) request[0], (IconInfo) request[1], ((Boolean) request[2]).booleanValue());
        }
    }

    /** The BART connection ended; the next request asks for a new one. */
    public void serviceClosed(final int family, final SnacProcessor processor) {
        synchronized (this) {
            // Only the current processor is cleared, so the close of an older connection leaves a
            // newer one in place.
            if (bart == processor) {
                bart = null;
            }
        }
    }

    public void serviceFailed(final int family) {
        final List<Object[]> waiting;
        synchronized (this) {
            // Clearing connecting lets the next request ask for the service again; each waiting
            // request is reported as failed with null data.
            connecting = false;
            waiting = new ArrayList<Object[]>(queued);
            queued.clear();
        }
        for (final Object[] request : waiting) {
            fireReceived((ScreenName) request[0], (IconInfo) request[1], null, false, ((Boolean) request[2]).booleanValue());
        }
    }

    /**
     * The BART items of each arriving buddy: an icon or animated icon announces its hash; a
     * buddy without either has none.
     */
    public void onSnacPacket(final SnacPacketEvent event) {
        final SnacPacket packet = event.getSnacPacket();
        // Only buddy arrivals carry the hashes; every other SNAC of the sign-on connection is
        // ignored here.
        if (FAMILY_BUDDY != packet.getFamily() || BUDDY_ARRIVED != packet.getSubtype()) {
            return;
        }
        int pos = 0;
        // One packet can hold several user info blocks back to back; getEnd gives the offset of
        // the next one.
        while (pos < packet.getData().getLength()) {
            final UserInfoBlock block;
            try {
                block = UserInfoBlock.read(packet.getData(), pos);
            } catch (IllegalArgumentException cutShort) {
                // A cut-short block ends the whole packet; blocks before it have already been
                // reported.
                return;
            }
            pos = block.getEnd();
            final ByteBlock items = block.getTlv(UserInfoBlock.TLV_BART);
            if (null == items) {
                // A block without the BART TLV neither announces nor clears an icon.
                continue;
            }
            boolean announced = false;
            int at = 0;
            // Each item is the type (2 bytes), the flags, a length byte and that many hash bytes.
            // For example, 00 01 01 10 followed by 16 bytes is an icon with flags 1, and the next
            // item starts at at+20. A truncated item ends the loop.
            while (at + 4 <= items.getLength()) {
                final int type = ((items.get(at) & 0xff) << 8) | (items.get(at + 1) & 0xff);
                final int flags = items.get(at + 2) & 0xff;
                final int length = items.get(at + 3) & 0xff;
                if (at + 4 + length > items.getLength()) {
                    break;
                }
                if (TYPE_ICON == type || TYPE_ANIMATED == type) {
                    announced = true;
                    final IconInfo icon = new IconInfo(type, flags, ByteValue.fromBytes(items.subBlock(at + 4, length).toByteArray()));
                    for (final IconListener listener : listeners) {
                        listener.hashReceived(this, block.getScreenName(), icon, TYPE_ANIMATED == type);
                    }
                }
                at += 4 + length;
            }
            // The BART TLV was present but held no icon or animated item, so the buddy has no
            // icon.
            if (!announced) {
                for (final IconListener listener : listeners) {
                    listener.iconCleared(this, block.getScreenName());
                }
            }
        }
    }

    /**
     * Two hex digits make each byte, so "0a1f" gives {0x0a, 0x1f}. A trailing odd character is
     * dropped, an empty string gives an empty array, and a non-hex pair throws
     * NumberFormatException.
     */
    static byte[] fromHex(final String hex) {
        final byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}

/*
 * Sends ICQ meta commands as SNAC family 0x15 subtype 0x02, each wrapped as TLV 1, and routes the
 * TLV 1 inside incoming subtype 0x03 replies to a handler chosen by the reply's request id. `send`
 * registers a handler under the command's request id, and `onSnacPacket` looks it up. The handler
 * stays registered until it returns true, so one command can receive several replies. The handler
 * map, the status and the request counter are guarded by the instance lock. Listeners are kept in
 * a copy-on-write list and are called outside that lock.
 */
package com.zalrelix.eim.service.oscar.core.session.protocol.service.info;

import com.zalrelix.eim.service.aim.core.packet.SnacCommand;
import com.zalrelix.eim.service.aim.core.packet.SnacPacket;
import com.zalrelix.eim.service.icq.command.MetaCommand;
import com.zalrelix.eim.service.icq.protocol.MetaDataBlock;
import com.zalrelix.eim.service.icq.protocol.meta.header.MetaPacket;
import com.zalrelix.eim.service.icq.protocol.tlv.Tlv;
import com.zalrelix.eim.service.icq.protocol.tlv.TlvChain;
import com.zalrelix.eim.service.icq.protocol.tlv.TlvChains;
import com.zalrelix.eim.service.snac.factory.Request;
import com.zalrelix.eim.service.snac.factory.SnacPacketEvent;
import com.zalrelix.eim.service.snac.factory.SnacProcessor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The ICQ meta channel (SNAC family 0x15): a meta command goes out as TLV 1 of a 0x15/0x02 SNAC,
 * and the replies come back as TLV 1 of 0x15/0x03 SNACs, matched to their command by request id.
 */
public class DetailsService implements SnacProcessor.PacketListener {
    public static final int FAMILY = 0x0015;
    public static final int SUBTYPE_REQUEST = 0x0002;
    public static final int SUBTYPE_REPLY = 0x0003;
    public static final int TLV_META = 0x0001;

    /** Handles the replies to one meta command; returns true when no more replies will come. */
    public interface ReplyHandler {
        boolean onReply(MetaPacket reply);
    }

    private final SnacProcessor processor;
    private final long ownUin;
    /**
     * Request id to handler; a second command with the same id replaces the earlier handler, and
     * replies with no entry are dropped.
     */
    private final Map<Integer, ReplyHandler> handlers = new HashMap<Integer, ReplyHandler>();
    /**
     * Iterating a copy-on-write list walks a snapshot, so a listener can add or remove listeners
     * while it is being notified.
     */
    private final CopyOnWriteArrayList<UserInfoListener> listeners = new CopyOnWriteArrayList<UserInfoListener>();
    private int lastRequestId = 0;
    private ServiceStatus status = ServiceStatus.UNAVAILABLE;

    public DetailsService(final SnacProcessor processor, final long ownUin) {
        this.processor = processor;
        this.ownUin = ownUin;
        processor.addPacketListener(this);
    }

    public long getOwnUin() {
        return ownUin;
    }

    public void addListener(final UserInfoListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(final UserInfoListener listener) {
        listeners.remove(listener);
    }

    protected final Iterable<UserInfoListener> getListeners() {
        return listeners;
    }

    public synchronized ServiceStatus getStatus() {
        return status;
    }

    /** Set when the server lists the family as served, or drops it. */
    public void setStatus(final ServiceStatus newStatus) {
        // The compare and set happen under the lock and the listeners are called after it, so
        // setting the same status twice fires no event.
        synchronized (this) {
            if (status == newStatus) {
                return;
            }
            status = newStatus;
        }
        for (final UserInfoListener listener : listeners) {
            listener.onStatusUpdate(this, newStatus);
        }
    }

    /** The next request id, 1 to 0x7fff. */
    public synchronized int nextRequestId() {
        // Counts 1, 2, … 0x7fff and then wraps: (0x7fff % 0x7fff) + 1 = 1, so an id is never 0.
        lastRequestId = (lastRequestId % 0x7fff) + 1;
        return lastRequestId;
    }

    /** Sends the command; its replies go to the handler. */
    public void send(final MetaCommand command, final ReplyHandler handler) {
        synchronized (this) {
            // The handler is put in before the SNAC goes out, so a reply that arrives at once
            // still finds it.
            handlers.put(command.getRequestId(), handler);
        }
        final ByteArrayOutputStream chunk = new ByteArrayOutputStream();
        try {
            command.write(chunk);
        } catch (IOException tooLong) {
            // An IOException from writing the command is rethrown unchecked, and nothing is sent.
            throw new IllegalArgumentException(tooLong);
        }
        final Tlv tlv = new Tlv(TLV_META, chunk.toByteArray());
        processor.sendRequest(new Request(new SnacCommand(FAMILY, SUBTYPE_REQUEST) {
            @Override
            public void writeData(final OutputStream out) throws IOException {
                tlv.write(out);
            }
        }, null));
        for (final UserInfoListener listener : listeners) {
            listener.onDetailsRequested(this);
        }
    }

    /** Gives the details of a reply to the listeners. */
    protected void fireDetails(final Map details, final int requestId) {
        for (final UserInfoListener listener : listeners) {
            // The last argument is always true here, which marks these details as ICQ ones.
            listener.onDetailsUpdated(this, details, requestId, true);
        }
    }

    public void onSnacPacket(final SnacPacketEvent event) {
        final SnacPacket packet = event.getSnacPacket();
        if (FAMILY != packet.getFamily() || SUBTYPE_REPLY != packet.getSubtype()) {
            return;
        }
        final TlvChain chain = TlvChains.readChain(MetaDataBlock.wrap(packet.getData().toByteArray()));
        // A reply SNAC without TLV 1 is ignored and leaves any handler in place.
        final Tlv tlv = chain.getFirstTlv(TLV_META);
        if (null == tlv) {
            return;
        }
        final MetaPacket reply = MetaPacket.read(tlv.getData());
        final ReplyHandler handler;
        synchronized (this) {
            handler = handlers.get(reply.getRequestId());
        }
        // The handler runs outside the lock; it is removed only when it says no more replies will
        // come.
        if (null != handler && handler.onReply(reply)) {
            synchronized (this) {
                handlers.remove(reply.getRequestId());
            }
        }
    }
}

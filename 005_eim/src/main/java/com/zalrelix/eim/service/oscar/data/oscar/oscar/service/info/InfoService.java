/*
 * Delivers the location family's user info replies, and the session's own extra info, to the
 * registered listeners. The session's packets come in through handleSnac, which keeps only family
 * 0x0002 subtype 0x0006 and parses each one into a ServiceResult before telling every listener.
 * The own extra info comes in through extraInfoReceived instead, and onReady announces that the
 * service is ready.
 */
package com.zalrelix.eim.service.oscar.data.oscar.oscar.service.info;

import com.zalrelix.eim.service.aim.core.packet.SnacPacket;
import com.zalrelix.eim.service.oscar.data.oscar.OscarSession;
import com.zalrelix.eim.service.oscar.data.oscar.oscar.service.Service;
import com.zalrelix.eim.service.oscar.protocol.snaccmd.ExtraInfoBlock;
import com.zalrelix.eim.service.oscar.protocol.snaccmd.ServiceResult;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The location family (0x0002): the user info replies (0x0006) that come to the session, and the
 * own extra info. It becomes ready when the session is online.
 */
public final class InfoService extends Service {
    public static final int FAMILY = 0x0002;
    public static final int USER_INFO_REPLY = 0x0006;

    /**
     * A copy-on-write list: a listener added or removed during a notification does not disturb the
     * loop in progress, which walks a snapshot.
     */
    private final CopyOnWriteArrayList<InfoServiceListener> listeners = new CopyOnWriteArrayList<InfoServiceListener>();

    public InfoService(final OscarSession session) {
        super(session, FAMILY);
    }

    public void addListener(final InfoServiceListener listener) {
        // addIfAbsent stops a listener that is registered twice from being told twice.
        listeners.addIfAbsent(listener);
    }

    public void removeListener(final InfoServiceListener listener) {
        listeners.remove(listener);
    }

    @Override
    protected void onReady() {
        for (final InfoServiceListener listener : listeners) {
            listener.serviceReady(this);
        }
    }

    @Override
    public void handleSnac(final SnacPacket packet) {
        if (FAMILY != packet.getFamily() || USER_INFO_REPLY != packet.getSubtype()) {
            return;
        }
        final ServiceResult result;
        // When ServiceResult.read rejects a reply with IllegalArgumentException, the reply is
        // dropped and listeners hear nothing of it.
        try {
            result = ServiceResult.read(packet.getData());
        } catch (IllegalArgumentException cutShort) {
            return;
        }
        for (final InfoServiceListener listener : listeners) {
            listener.infoReceived(this, result);
        }
    }

    /** The own extra info the session got (generic family, subtype 0x21). */
    public void extraInfoReceived(final List<ExtraInfoBlock> blocks) {
        for (final InfoServiceListener listener : listeners) {
            listener.extraInfoReceived(blocks);
        }
    }
}

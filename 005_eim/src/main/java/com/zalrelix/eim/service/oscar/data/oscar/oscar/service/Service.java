package com.zalrelix.eim.service.oscar.data.oscar.oscar.service;

import com.zalrelix.eim.service.aim.core.packet.SnacCommand;
import com.zalrelix.eim.service.aim.core.packet.SnacPacket;
import com.zalrelix.eim.service.oscar.data.oscar.OscarSession;
import com.zalrelix.eim.service.snac.factory.Request;

/**
 * The client side of one SNAC family of a session. The session hands it the SNACs of its family
 * that answer no request, and it sends its requests through the session.
 */
public abstract class Service {
    private final OscarSession session;
    private final int family;
    private volatile boolean ready = false;

    protected Service(final OscarSession session, final int family) {
        if (null == session) {
            throw new NullPointerException("session");
        }
        this.session = session;
        this.family = family;
    }

    public final OscarSession getSession() {
        return session;
    }

    public final int getFamily() {
        return family;
    }

    /** True once the family is signed on and the service may send. */
    public final boolean isReady() {
        return ready;
    }

    /** Marks the service ready and tells the subclass; the session calls it when it is online. */
    public final void setReady() {
        ready = true;
        onReady();
    }

    /** Called once the service became ready. */
    protected abstract void onReady();

    /** A SNAC of this family that the server sent unasked. */
    public abstract void handleSnac(SnacPacket packet);

    protected final void sendRequest(final SnacCommand command, final Request.Listener listener) {
        session.sendSnac(new Request(command, listener));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ": family=0x" + Integer.toHexString(family) + ", ready=" + ready;
    }
}

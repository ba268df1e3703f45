package com.zalrelix.eim.service.msn.command;

import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.service.msn.ServiceListener;
import com.zalrelix.eim.service.msn.Session;

import java.io.IOException;
import java.util.Collection;

/**
 * One connection to an MSN server as the commands it reads see it: where it is connected, whom it
 * works for, and how to answer.
 */
public interface MsnSession {
    /**
     * The service session the connection belongs to.
     */
    ServiceListener getListener();

    /**
     * The handler of what this connection receives.
     */
    ServiceListener getHandler();

    /**
     * The store the connection's results go to.
     */
    Object getStore();

    /**
     * The switchboard session that this connection serves, or null.
     */
    Session getSession();

    /**
     * Contacts that added the user and wait for the user's answer.
     */
    Collection<UidUser> getPending();

    String getRemoteAddress();

    int getRemotePort();

    /**
     * Numbers the command with the next transaction id and sends it.
     */
    void send(ParamCommand command) throws IOException;

    /**
     * Sends the commands queued so far.
     */
    void flush() throws IOException;

    /**
     * Moves the connection to another server.
     */
    void join(String host, int port) throws IOException;

    /**
     * Milliseconds of silence after which the connection is pinged.
     */
    void setTimeout(int millis);

    /**
     * The owner's roaming profile, which acknowledged personal messages are written to.
     */
    com.zalrelix.eim.service.addressbook.sync.OwnerProfileManager getWriter();
}

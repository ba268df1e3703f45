package com.zalrelix.eim.service.session;

import com.zalrelix.eim.service.packet.SessionEvent;

/**
 * Receives the parsed packets and the events that the session components create.
 */
public interface StatusListener {
    void deliver(SessionEvent packet);
}

package com.zalrelix.eim.service.session;

import com.zalrelix.eim.service.packet.Packet3;

/**
 * Receives the parsed packets and the events that the session components create.
 */
public interface StatusListener {
    void deliver(Packet3 packet);
}

package com.zalrelix.eim.service.msn.client;

import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.service.msn.notification.IncomingPacket;

/**
 * Takes what the MIME messages of a connection deliver: notices, mail notices from a sender, and
 * the errors met while reading them.
 */
public interface OfflineMessageStore {
    void record(IncomingPacket packet);

    void record(IncomingPacket packet, UidUser sender);

    void record(Exception error);
}

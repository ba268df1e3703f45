package com.zalrelix.eim.service.messenger.protocol;

import com.zalrelix.eim.service.messenger.notification.NotificationMessage;

import java.io.IOException;
import java.util.Queue;

/**
 * A switchboard connection as the messages exchanged on it see it: messages added to its queue
 * are sent to the session's members.
 */
public interface MsnSession extends com.zalrelix.eim.service.msn.command.MsnSession {
    Queue<NotificationMessage> getQueue();

    /**
     * Sends the queued messages now.
     */
    void flush() throws IOException;
}

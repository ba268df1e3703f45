/*
 * Outgoing action that sends one instant message, already encoded as a StatusMessage, to a user;
 * it also carries an optional timestamp and a flag marking the message as an automatic response.
 */
package com.zalrelix.eim.model.event;

import com.zalrelix.eim.model.StatusMessage;
import com.zalrelix.eim.model.UidUser;

import java.util.Date;

/**
 * Instant message sent to a user, already encoded for the service. An automatic response is
 * flagged so a service can mark it as such.
 */
public final class ContactRemoveEvent
    extends Action
{
    private final StatusMessage message;
    private final UidUser       user;
    private final Date          timestamp;
    private final boolean       autoResponse;

    public ContactRemoveEvent (final StatusMessage message,
                               final UidUser       user,
                               final Date          timestamp,
                               final boolean       autoResponse)
    {
        // Message and recipient are required, but the timestamp may be null, so users of
        // getTimestamp must check it before use.
        if (null == message) throw new NullPointerException ("message");
        if (null == user)    throw new NullPointerException ("uidUser");
        this.message      = message;
        this.user         = user;
        this.timestamp    = timestamp;
        this.autoResponse = autoResponse;
    }

    public StatusMessage getMessage ()
    {
        return this.message;
    }

    public UidUser getUser ()
    {
        return this.user;
    }

    public Date getTimestamp ()
    {
        return this.timestamp;
    }

    public boolean isAutoResponse ()
    {
        return this.autoResponse;
    }

    @Override
    public String toString ()
    {
        // The timestamp is left out of the log line; only the recipient, the auto-response flag
        // and the message are printed.
        return "<- Message: to=" + this.user +
               ", autoResponse=" + this.autoResponse +
               ", message=" + this.message;
    }
}

/*
 * Carries the sender and time of something a buddy sent; MessageEvent and TypingEvent add the
 * message or the typing state. The date is whatever the caller passed, such as the offline-message
 * time or the time the packet came.
 */
package com.zalrelix.eim.service.oscar.data.oscar.oscar.service.messaging;

import com.zalrelix.eim.service.oscarimpl.protocol.ScreenName;

import java.util.Date;

/**
 * Something a buddy sent in a conversation.
 */
public class ConversationEvent {
    private final ScreenName from;
    private final Date date;

    public ConversationEvent(final ScreenName from, final Date date) {
        this.from = from;
        this.date = date;
    }

    public ScreenName getFrom() {
        return from;
    }

    public Date getDate() {
        return date;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{from=" + from + ", date=" + date + '}';
    }
}

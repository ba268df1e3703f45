/*
 * An event carrying a received message with its sender and date; ConversationManager fires it on
 * the sender's conversation, which passes it to messageReceived.
 */
package com.zalrelix.eim.service.oscar.data.oscar.oscar.service.messaging;

import com.zalrelix.eim.service.oscarimpl.protocol.ScreenName;

import java.util.Date;

/**
 * A message a buddy sent.
 */
public final class MessageEvent extends ConversationEvent {
    private final ImMessage message;

    public MessageEvent(final ScreenName from, final Date date, final ImMessage message) {
        super(from, date);
        this.message = message;
    }

    public ImMessage getMessage() {
        return message;
    }
}

/*
 * A typing notice from a buddy: its sender, the time it came and the TypingState read from its
 * code. It reaches listeners through typingReceived.
 */
package com.zalrelix.eim.service.oscar.data.oscar.oscar.service.messaging;

import com.zalrelix.eim.service.oscarimpl.protocol.ScreenName;

import java.util.Date;

/**
 * A typing notification of a buddy.
 */
public final class TypingEvent extends ConversationEvent {
    private final TypingState typingState;

    public TypingEvent(final ScreenName from, final Date date, final TypingState typingState) {
        super(from, date);
        this.typingState = typingState;
    }

    public TypingState getTypingState() {
        return typingState;
    }
}

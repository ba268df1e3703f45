package com.zalrelix.eim.service.oscar.data.oscar.oscar.service.messaging;

/**
 * A conversation listener that ignores every event; subclasses take the ones they need.
 */
public abstract class ConversationAdapter implements ImConversationListener {
    public void conversationClosed(final Conversation conversation) {
        // ignored
    }

    public void messageReceived(final Conversation conversation, final MessageEvent message) {
        // ignored
    }

    public void otherEventReceived(final Conversation conversation, final ConversationEvent event) {
        // ignored
    }

    public void typingReceived(final Conversation conversation, final TypingEvent event) {
        // ignored
    }
}

/*
 * Receives what happens in one Conversation: its close, and each event that fire sorts into a
 * message, a typing notice or other.
 */
package com.zalrelix.eim.service.oscar.data.oscar.oscar.service.messaging;

/**
 * Told of what happens in one conversation.
 */
public interface ImConversationListener {
    void conversationClosed(Conversation conversation);

    void messageReceived(Conversation conversation, MessageEvent message);

    void otherEventReceived(Conversation conversation, ConversationEvent event);

    void typingReceived(Conversation conversation, TypingEvent event);
}

package com.zalrelix.eim.service.oscar.data.oscar.oscar.service.messaging;

import com.zalrelix.eim.service.oscarimpl.protocol.ScreenName;

import java.util.Set;

/**
 * Told of new conversations, of what incoming messages tell of their senders, and of messages
 * the server refused (with the set of its error codes).
 */
public interface ConversationManagerListener {
    void conversationStarted(ConversationManager manager, Conversation conversation);

    void buddyInfoUpdated(ConversationManager manager, ScreenName buddy, BuddyMessageInfo info);

    void messageFailed(ConversationManager manager, ImMessage message, Set errors);
}

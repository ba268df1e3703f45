/*
 * Represents the conversation with one buddy, which ConversationManager creates and tracks. It
 * sends through the manager and receives the events the manager passes to fire. On close it asks
 * the manager to drop it, so the next message from that buddy starts a new Conversation.
 */
package com.zalrelix.eim.service.oscar.data.oscar.oscar.service.messaging;

import com.zalrelix.eim.service.oscarimpl.protocol.ScreenName;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The messages exchanged with one buddy.
 */
public final class Conversation {
    private final ConversationManager manager;
    private final ScreenName buddy;
    private final CopyOnWriteArrayList<ImConversationListener> listeners = new CopyOnWriteArrayList<ImConversationListener>();
    /**
     * Volatile, so a close on one thread is seen by isClosed on another.
     */
    private volatile boolean closed = false;

    Conversation(final ConversationManager manager, final ScreenName buddy) {
        this.manager = manager;
        this.buddy = buddy;
    }

    public ScreenName getBuddy() {
        return buddy;
    }

    public boolean isClosed() {
        return closed;
    }

    public void addListener(final ImConversationListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(final ImConversationListener listener) {
        listeners.remove(listener);
    }

    public void sendMessage(final ImMessage message) {
        manager.sendMessage(buddy, message);
    }

    /** Ends the conversation; a later message from the buddy starts a new one. */
    public void close() {
        // Repeated calls return here, so forget and conversationClosed each happen only once.
        if (closed) {
            return;
        }
        closed = true;
        // The manager drops this conversation before the listeners are told, so a message that
        // arrives during the notification already goes to a fresh conversation.
        manager.forget(this);
        for (final ImConversationListener listener : listeners) {
            listener.conversationClosed(this);
        }
    }

    void fire(final ConversationEvent event) {
        for (final ImConversationListener listener : listeners) {
            // MessageEvent is tested first; an event that is neither a message nor a typing notice
            // goes to otherEventReceived.
            if (event instanceof MessageEvent) {
                listener.messageReceived(this, (MessageEvent) event);
            } else if (event instanceof TypingEvent) {
                listener.typingReceived(this, (TypingEvent) event);
            } else {
                listener.otherEventReceived(this, event);
            }
        }
    }

    @Override
    public String toString() {
        return "Conversation{" + buddy + '}';
    }
}

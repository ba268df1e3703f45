/*
 * Holds the text of one chat-room message as an immutable value; the constructor does not check
 * it, so it may be null.
 */
package com.zalrelix.eim.service.oscar.data.oscar.oscar.service.chatrooms;

/**
 * A message said in a chat room.
 */
public final class ChatMessage {
    private final String text;

    public ChatMessage(final String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return "ChatMessage{'" + text + "'}";
    }
}

package com.zalrelix.eim.service.oscar.data.oscar.oscar.service.chatrooms;

/**
 * A chat message could not be put in a charset the room takes.
 */
public class ChatEncodingException extends Exception {
    private static final long serialVersionUID = 1L;

    public ChatEncodingException(final String message) {
        super(message);
    }
}

package com.zalrelix.eim.service.oscar.data.oscar.oscar.service.chatrooms;

/**
 * The stages of a chat room session, from joining to the end.
 */
public enum ChatSessionState {
    INITIALIZING,
    CONNECTING,
    INROOM,
    FAILED,
    /** Closed by the server or the connection. */
    CLOSED,
    /** Closed because we left. */
    CLOSED_ON_PURPOSE
}

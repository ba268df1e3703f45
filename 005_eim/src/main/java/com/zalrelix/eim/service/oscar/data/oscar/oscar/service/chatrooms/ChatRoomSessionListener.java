package com.zalrelix.eim.service.oscar.data.oscar.oscar.service.chatrooms;

import java.util.Set;

/**
 * Told what happens in a chat room: its state, who joins and leaves, the messages, and invitations
 * that were refused.
 */
public interface ChatRoomSessionListener {
    void stateChanged(ChatRoomSession room, ChatSessionState oldState, ChatSessionState newState);

    void usersJoined(ChatRoomSession room, Set users);

    void usersLeft(ChatRoomSession room, Set users);

    void messageReceived(ChatRoomSession room, ChatRoomMember from, ChatMessage message);

    void invitationRejected(ChatRoomSession room, String from);
}

package com.zalrelix.eim.service.oscar;

import com.zalrelix.eim.service.oscar.data.oscar.oscar.service.chatrooms.ChatInvitation;
import com.zalrelix.eim.service.oscar.data.oscar.oscar.service.chatrooms.ChatRoomManager;

/**
 * Told of each invitation to a chat room.
 */
public interface ChatInvitationListener {
    void invitationReceived(ChatRoomManager manager, ChatInvitation invitation);
}

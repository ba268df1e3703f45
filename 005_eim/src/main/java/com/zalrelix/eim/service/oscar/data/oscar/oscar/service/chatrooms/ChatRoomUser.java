package com.zalrelix.eim.service.oscar.data.oscar.oscar.service.chatrooms;

import com.zalrelix.eim.service.oscarimpl.protocol.ScreenName;

/**
 * Someone in a chat room.
 */
public interface ChatRoomUser {
    ScreenName getScreenName();
}

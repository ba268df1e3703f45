/*
 * Holds a chat room member's screen name and warning level, copied from a user info block;
 * equality and hash use the screen name alone.
 */
package com.zalrelix.eim.service.oscar.data.oscar.oscar.service.chatrooms;

import com.zalrelix.eim.service.oscar.data.oscar.oscar.service.status.UserInfoBlock;
import com.zalrelix.eim.service.oscarimpl.protocol.ScreenName;

/**
 * A member of a chat room, as its user info block in the room's join and leave notices names it.
 */
public final class ChatRoomMember implements ChatRoomUser {
    private final ScreenName screenName;
    private final int warningLevel;

    public ChatRoomMember(final UserInfoBlock info) {
        this.screenName = info.getScreenName();
        this.warningLevel = info.getWarningLevel();
    }

    public ScreenName getScreenName() {
        return screenName;
    }

    public int getWarningLevel() {
        return warningLevel;
    }

    @Override
    public boolean equals(final Object o) {
        // The warning level is ignored, so a leave notice removes a member whatever level it
        // reports, and a repeated join leaves the older entry in a HashSet.
        return o instanceof ChatRoomMember && screenName.equals(((ChatRoomMember) o).screenName);
    }

    @Override
    public int hashCode() {
        return screenName.hashCode();
    }

    @Override
    public String toString() {
        return screenName.getFormatted();
    }
}

package com.zalrelix.eim.service.oscar.data.oscar.oscar.service.chatrooms;

import com.zalrelix.eim.service.oscarimpl.protocol.ScreenName;

/**
 * An invitation to a chat room that a buddy sent (an ICBM rendezvous proposal with the chat
 * capability); it is answered once, by joining the room or by refusing.
 */
public final class ChatInvitation {
    private final ChatRoomManager manager;
    private final ScreenName inviter;
    private final ChatRoomInfo roomInfo;
    private final String message;
    private final byte[] icbmCookie;
    private boolean answered = false;

    ChatInvitation(final ChatRoomManager manager, final ScreenName inviter, final ChatRoomInfo roomInfo, final String message, final byte[] icbmCookie) {
        this.manager = manager;
        this.inviter = inviter;
        this.roomInfo = roomInfo;
        this.message = message;
        this.icbmCookie = icbmCookie.clone();
    }

    public ScreenName getInviter() {
        return inviter;
    }

    public String getRoomName() {
        return roomInfo.getRoomName();
    }

    public ChatRoomInfo getRoomInfo() {
        return roomInfo;
    }

    /** The text sent with the invitation, or null. */
    public String getMessage() {
        return message;
    }

    byte[] getIcbmCookie() {
        return icbmCookie.clone();
    }

    private synchronized void answer() {
        if (answered) {
            throw new IllegalStateException("Invitation already answered: " + this);
        }
        answered = true;
    }

    /** Joins the room. */
    public ChatRoomSession accept() {
        answer();
        return manager.joinRoom(roomInfo, this);
    }

    /** Tells the inviter the invitation was refused. */
    public void reject() {
        answer();
        manager.rejectInvitation(this);
    }

    @Override
    public String toString() {
        return "ChatInvitation{from " + inviter + " to " + roomInfo + ", message=" + message + '}';
    }
}

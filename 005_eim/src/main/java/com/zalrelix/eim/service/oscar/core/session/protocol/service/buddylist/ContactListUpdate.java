package com.zalrelix.eim.service.oscar.core.session.protocol.service.buddylist;

import com.zalrelix.eim.service.messaging.routing.Message;

/**
 * A buddy whose details kept in the server-stored list can be changed.
 */
public interface ContactListUpdate extends Message {
    /** Stores the four details; a null one is removed. */
    void updateDetails(String alias, String comment, String email, String phoneMobile);

    /** Stores the nickname as the alias of the buddy, keeping the other details. */
    void setNickname(String nickname);
}

package com.zalrelix.eim.service.messaging.routing;

import com.zalrelix.eim.service.oscar.core.session.protocol.service.buddylist.GroupListener;

import java.util.List;

/**
 * Something messages are routed to under a name, such as a buddy group.
 */
public interface Subscription {
    /** The name it is known under; for a buddy group, the group name. */
    String getUid();

    /** The messages routed to it. */
    List<?> getMessages();

    /** The name shown; for a buddy group, the same as getUid. */
    String getName();

    /** The buddies (Message) of a buddy group, in list order. */
    List<?> getBuddies();

    /** Whether it is kept by the client rather than the server, so that it cannot be changed. */
    boolean isSpecial();

    void addListener(GroupListener listener);

    void removeListener(GroupListener listener);
}

package com.zalrelix.eim.service.messaging.routing;

import com.zalrelix.eim.service.oscar.core.session.protocol.service.buddylist.BuddyListener;
import com.zalrelix.eim.service.oscarimpl.protocol.ScreenName;

/**
 * Where messages of one buddy are routed: a buddy of the server-stored list, with the details
 * kept there.
 */
public interface Message {
    ScreenName getScreenName();

    /** The name given to the buddy in the list, or null. */
    String getAlias();

    String getComment();

    String getEmail();

    String getPhoneMobile();

    void addListener(BuddyListener listener);

    void removeListener(BuddyListener listener);
}

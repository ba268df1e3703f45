package com.zalrelix.eim.service.oscar.core.session.protocol.service.buddylist;

import com.zalrelix.eim.service.messaging.routing.Message;
import com.zalrelix.eim.service.oscarimpl.protocol.ScreenName;

/**
 * Told of the changes of one buddy of the server-stored list.
 */
public interface BuddyListener {
    void onBuddyStatusCode(Message buddy, int newCode, int oldCode);

    void onAliasChanged(Message buddy, String newValue, String oldValue);

    /** The authorization the buddy waits for (1) or not (0), before and after. */
    void onBuddyAuthChanged(Message buddy, int apply, int deny);

    void onBuddyDetailChanged(Message buddy, String detail, String value);

    void onBuddyFlagsChanged(Message buddy, boolean waiting, boolean typing);

    void onCommentChanged(Message buddy, String newValue, String oldValue);

    void onEmailChanged(Message buddy, String newValue, String oldValue);

    void onPhoneChanged(Message buddy, String newValue, String oldValue);

    void onBuddyScreenNameChanged(Message buddy, ScreenName oldScreenName, ScreenName newScreenName);
}

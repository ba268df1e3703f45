package com.zalrelix.eim.service.oscar.core.session.protocol.service.buddylist;

import com.zalrelix.eim.service.messaging.routing.Message;
import com.zalrelix.eim.service.messaging.routing.Subscription;

import java.util.List;

/**
 * Told of the changes of the groups and buddies of the server-stored list, and of changes the
 * server refused (with its error code).
 */
public interface BuddyListListener {
    void onBuddyListLoaded(BuddyList buddyList);

    void onGroupRemoved(BuddyList buddyList, Subscription group);

    void onGroupAdded(BuddyList buddyList, Subscription group, List buddiesAdded);

    void onBuddyAdded(BuddyList buddyList, Subscription group, Message buddy);

    void onBuddyRemoved(BuddyList buddyList, Subscription group, Message buddy);

    void onBuddyAddFailed(BuddyList buddyList, Message buddy, int errorCode);

    void onBuddyModifyFailed(BuddyList buddyList, Message buddy, int errorCode);

    void onGroupAddFailed(BuddyList buddyList, Subscription group, int errorCode);
}

package com.zalrelix.eim.service.oscar.core.session.protocol.service.buddylist;

import com.zalrelix.eim.service.messaging.routing.Message;
import com.zalrelix.eim.service.messaging.routing.Subscription;

/**
 * A buddy group that buddies can be removed from.
 */
public interface RemovableGroup extends Subscription {
    void removeBuddy(Message buddy);
}

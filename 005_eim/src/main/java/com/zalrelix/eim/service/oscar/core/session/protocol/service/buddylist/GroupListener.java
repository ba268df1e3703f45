/*
 * Defines the callback fired when a group of the server-stored list gets a new name.
 */
package com.zalrelix.eim.service.oscar.core.session.protocol.service.buddylist;

import com.zalrelix.eim.service.messaging.routing.Subscription;

public interface GroupListener {
    void onGroupChanged(Subscription group, String oldName, String newName);
}

package com.zalrelix.eim.service.messaging.routing;

import java.util.List;

/**
 * Something messages are routed to under a name, such as a buddy group.
 */
public interface Subscription {
    /** The name it is known under; for a buddy group, the group name. */
    String getUid();

    /** The messages routed to it. */
    List<?> getMessages();
}

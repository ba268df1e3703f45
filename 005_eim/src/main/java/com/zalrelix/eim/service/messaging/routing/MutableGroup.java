package com.zalrelix.eim.service.messaging.routing;

/**
 * A buddy group that buddies can be added to.
 */
public interface MutableGroup extends Subscription {
    /**
     * Adds the buddy; the alias may be null, and the message is the reason sent with an
     * authorization request when the buddy asks for one.
     */
    void addBuddy(String screenName, String alias, String message);
}

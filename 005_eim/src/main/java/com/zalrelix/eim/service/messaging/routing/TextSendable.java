/*
 * Declares a subscription that can also send a plain text message.
 */
package com.zalrelix.eim.service.messaging.routing;

public interface TextSendable extends Subscription {
    void sendText(String text);
}

/*
 * Contract for sending a message to a recipient and closing the sink.
 */
package com.zalrelix.eim.service.xmpp.chat;

interface ChatSink {
    void sendMessage(String recipient, String subject, String body, int type) throws AccountException;
    void close() throws AccountException;
}

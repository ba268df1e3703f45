package com.zalrelix.eim.service.msn.exception;

import com.zalrelix.eim.service.msn.protocol.message.MsnMessage;

/**
 * A message sent in a switchboard session was not delivered (NAK).
 */
public class MessageException extends Exception {

    private final MsnMessage message;

    public MessageException(String text, MsnMessage message) {
        super(text);
        this.message = message;
    }

    public MsnMessage getMimeMessage() {
        return message;
    }
}

package com.zalrelix.eim.service.session;

/**
 * A packet value that cannot be turned into a known state, protocol or user id.
 */
public class UnknownPacketException extends TransportException {
    public UnknownPacketException(String message) {
        super(message);
    }
}

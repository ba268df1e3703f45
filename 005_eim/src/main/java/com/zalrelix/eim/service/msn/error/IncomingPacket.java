package com.zalrelix.eim.service.msn.error;

/**
 * Thrown when a request to a contact cannot be sent, for example because no connection to the
 * contact can be had.
 */
public class IncomingPacket extends RuntimeException {

    public IncomingPacket(String message) {
        super(message);
    }
}

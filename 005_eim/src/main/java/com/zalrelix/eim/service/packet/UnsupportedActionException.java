/*
 * Transport exception raised for an inbound packet whose action is not handled; its message names
 * the action and it keeps the packet for the caller.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.session.TransportException;

/**
 * Unsupported action exception */
public final class UnsupportedActionException extends TransportException {
	
	private final InboundPacket packet;

    UnsupportedActionException(InboundPacket packet) {
        super("Unsupported action " + packet.getAction());
        this.packet = packet;
    }
    
    public InboundPacket getPacket() {
        return packet;
    }

}

package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.session.TransportException;

/**
 * Unsupported action exception */
public final class UnsupportedActionException extends TransportException {
	
	private final IncomingPacket packet;

    /**
     * The message names the unsupported action; the packet is kept so callers can inspect it.
     */
    UnsupportedActionException(IncomingPacket packet) {
        super("Unsupported action " + packet.getMessageType());
        this.packet = packet;
    }
    
    public IncomingPacket getPacket() {
        return packet;
    }

}

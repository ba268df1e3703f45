/*
 * Disconnection event with OFFLINE state that carries a numeric reason and an optional cause.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.session.PresenceState;

/**
 * Disconnection event.
 */
public final class DisconnectPacket extends UnknownRequest {

    private final Exception exception;

    private final int reason;

    public DisconnectPacket(int reason, Exception exception) {
        super(PacketType.Disconnect, PresenceState.OFFLINE);

        this.exception = exception;
        this.reason = reason;        
        // Only reasons 0, 1 and 3 are accepted; any other value, such as 2, throws
        // IllegalArgumentException, so no event escapes even though the fields were already
        // assigned.
        switch (reason) {
            case 0:
            case 1:
            case 3: break;
            default: throw new IllegalArgumentException("Invalid reason: " + reason);
        }
    }

    /**
     * Exception which make this disconnection, can be <code>null</code>.
     */
    public Exception getException() {
        return exception;
    }

    @Override
    public String toString() {
        return super.toString() + " reason=" + reason 
            + ", exception=\n" + exception;
    }

    /**
     * Reason of disconnection.
     */
    public int getReason(){
        return reason;
    }
}

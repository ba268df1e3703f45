/*
 * Wraps a presence state as a request, built either from an inbound init-session response or from
 * an outgoing away status.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.session.AwayStatus;
import com.zalrelix.eim.service.session.MessageType;

public final class LoginPacket extends UnknownRequest {
    private final AwayStatus status;

    LoginPacket(InboundPacket response) {
        super(PacketType.Login, response.getStatus());
        if (response.getAction() != MessageType.INIT_SESSION) {
            throw new IllegalArgumentException("Invalid action: " + response.getAction());
        }
        // Derives the status from the state held by the base request, with zero, an empty string
        // and null for the remaining fields.
        this.status = new AwayStatus(getState(), 0, "", null);
    }

    public LoginPacket(AwayStatus status) {
        super(PacketType.StateUpdateOwner, status.getState());
        this.status = status;
    }

    public AwayStatus getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return super.toString() + "\nstatus=" + status; 
    }


}

/*
 * Reads an inbound authentication stage-1 packet, taking the auth key from pair key 94, the auth
 * version from key 13 and the user id from key 1, and only logging other keys. The packet accepts
 * only the AUTH_GETKEY action. The user id serves as the recipient and is attached to the
 * LoginException raised when no auth key arrived.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.service.session.IdentityManager;
import com.zalrelix.eim.service.session.LoginException;
import com.zalrelix.eim.service.session.MessageType;
import com.zalrelix.eim.service.session.UserUid;

import java.util.Enumeration;

/**
    Authentication packet: stage 1
 */
public final class AuthStage1Packet extends SessionEvent implements HasRecipient {

    /**
     * -1 marks a missing version; getAuthVersion turns it into 0.
     */
    private int authVersion = -1;            // 13
    private String authKey = null;          // 94

    private UserUid uidUser = null;         // 1

    AuthStage1Packet(final InboundPacket inPacket, final IdentityManager session) {

        super(PacketType.AuthStage1, inPacket);

        final Enumeration<YimPacket.PacketPair> pairs = inPacket.getPairs();

        // Pairs are handled in arrival order, so a repeated key 94 or 13 leaves the last value in
        // place.
        while (pairs.hasMoreElements()) {

            final YimPacket.PacketPair pair = pairs.nextElement();

            switch(pair.getKey()) {

                case 94:
                    authKey = pair.getValue();
                    break;

                case 13:
                    // -1 is passed as the fallback, the same as the unset default, so
                    // getAuthVersion treats a bad value like a missing one.
                    authVersion = pair.getIntValueOr(-1);
                    break;

                case 1:
                    // The user id held so far is passed as the second argument, the value
                    // parseOwnerUidOr falls back to.
                    uidUser = session.parseOwnerUidOr(pair.getValue(), uidUser);
                    break;

                // common keys
                default:
                    if (logParseUnused) {

                        logUnused(pair);
                    }
            }
        }
    }

    @Override
    boolean isSupportedAction(final MessageType action) {

        return MessageType.AUTH_GETKEY == action;
    }

    /**
        Get auth version index
    */
    public int getAuthVersion() {

        // Example: key 13 carrying 2 gives 11, and no key 13 gives 0.
        return -1 == authVersion ? 0 : authVersion + 9;
    }

    /**
        Get auth key
    */
    public String getAuthKey() throws LoginException {

        // The exception carries the user id from key 1, which is null when that key was absent.
        if (null == authKey) {

            throw new LoginException(101, "No auth key", uidUser, null);
        }

        return authKey;
    }

    @Override
    public UserUid getRecipient() { return uidUser; }

    /*============
    java.lang.Object implementation
    ============*/
    @Override
    public String toString() {

        return super.toString() + "\nuidUser=" + uidUser + "; auth version=" + getAuthVersion();
    }
}

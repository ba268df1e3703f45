/*
 * Parses an inbound packet reporting that a contact moved between groups into a session event
 * holding the user, the recipient, the old and new groups and a numeric result. The constructor
 * walks the pairs once. It keeps the user text raw until every pair is read, because the protocol
 * code under 241 may come after it; only then is the uid parsed. isSuccess and describeError read
 * this parsed state, and getReason maps the result through ContactAction.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.IMessage;
import com.zalrelix.eim.model.UidGroup;
import com.zalrelix.eim.service.session.IdentityManager;
import com.zalrelix.eim.service.session.MessageType;
import com.zalrelix.eim.service.session.TransportException;
import com.zalrelix.eim.service.session.UserUid;

import java.util.Enumeration;

public class ContactMovePacket extends SessionEvent implements HasRecipient {

    private UserUid user;
    private UserUid recipient = null;
    private UidGroup oldGroup;
    private UidGroup newGroup;
    /**
     * Stays 0 when no key 66 arrives, and 0 counts as success in isSuccess. When the pair is
     * present, its value is read through getIntValueOr with -1 as the fallback.
     */
    private int result;

    ContactMovePacket(InboundPacket source, IdentityManager identityService) throws TransportException {
        super(PacketType.ContactMove, source);
        int protocolCodeUser = identityService.getFallbackProtocolCode();
        String userText = null;
        final Enumeration pairs = source.getPairs();
        while (pairs.hasMoreElements()) {
            final YimPacket.PacketPair pair = (YimPacket.PacketPair) pairs.nextElement();
            switch (pair.getKey()) {
                case 1:
                    // A repeated key overwrites the earlier value. Each parse passes the current
                    // field as its fallback.
                    recipient = identityService.parseOwnerUidOr(pair.getValue(), recipient);
                    break;
                case 7:
                    userText = pair.getValue();
                    break;
                case 66:
                    result = pair.getIntValueOr(-1);
                    break;
                case 224:
                    oldGroup = identityService.createUidGroupOr(pair.getValue(), oldGroup);
                    break;
                case 241:
                    protocolCodeUser = pair.getIntValueOr(protocolCodeUser);
                    break;
                case 264:
                    newGroup = identityService.createUidGroupOr(pair.getValue(), newGroup);
                    break;
                default:
                    if (logParseUnused) {
                        logUnused(pair);
                    }
                    break;
            }
        }
        // Runs after the loop so that a 241 pair placed after key 7 still applies. With no key 7,
        // userText is null and null is the default passed.
        user = identityService.parseUidOrDefault(userText, protocolCodeUser, null);
    }

    @Override
    boolean isSupportedAction(MessageType action) {
        return MessageType.Y7_CHANGE_GROUP == action;
    }

    public final UserUid getUser() {
        return user;
    }

    public UserUid getRecipient() {
        return recipient;
    }

    public final UidGroup getOldGroup() {
        return oldGroup;
    }

    public final UidGroup getNewGroup() {
        return newGroup;
    }

    public final IMessage.Reason getReason() {
        return ContactAction.toServerError(result);
    }

    /**
     * Only meaningful for a failed move; calling it after a success throws IllegalStateException.
     */
    public final String describeError() {
        if (isSuccess()) {
            throw new IllegalStateException("Not error");
        }
        return "Cannot move user '" + getUser() + "' from group '" + oldGroup + "' to group '" + newGroup + "' ServerError='" + getReason().toString() + "' [" + result + ']';
    }

    public final boolean isSuccess() {
        // Result 0 or 2 counts only when the user and both groups were parsed. For example, result
        // 2 with no 264 pair is not a success.
        return (0 == result || 2 == result) && null != user && null != oldGroup && null != newGroup;
    }

    @Override
    public String toString() {
        return super.toString() + "\nuser='" + user + "', groupOld='" + oldGroup + "', groupNew='" + newGroup + "', result=" + result;
    }
}

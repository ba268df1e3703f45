/*
 * Parses a group rename packet entirely in its constructor, collecting the old group, the new
 * group and the recipient from the pair list. Each group field can be filled from either of two
 * keys, resolved through IdentityManager.createUidGroupOr with the current value as fallback.
 * Nothing is validated while parsing, so callers use hasGroups before relying on the group
 * getters. isSupportedAction accepts both GROUPRENAME and GOTGROUPRENAME.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.model.UidGroup;
import com.zalrelix.eim.service.session.IdentityManager;
import com.zalrelix.eim.service.session.MessageType;
import com.zalrelix.eim.service.session.UserUid;

import java.util.Enumeration;

/**
 * Instant messaging group renaming packet.
 */
public final class GroupRenamePacket extends SessionEvent implements HasRecipient {
    /**
     * These fields are set only in the constructor and stay null when the matching pairs are
     * absent or do not resolve.
     */
    private UidGroup groupOld = null;
    private UidGroup groupNew = null;
    //Recipient
    private UserUid recipient = null;

    GroupRenamePacket(InboundPacket packetIn, IdentityManager identityManager) {
        super(PacketType.GroupRename, packetIn);

        Enumeration pairs = packetIn.getPairs();
        while (pairs.hasMoreElements()) {
            YimPacket.PacketPair pair = (YimPacket.PacketPair) pairs.nextElement();
            switch( pair.getKey() ) {
                // Keys 36 and 67 both feed the old group; a later pair of either key is resolved
                // with the earlier group as fallback.
                case 36:
                case 67:
                    groupOld = identityManager.createUidGroupOr(pair.getValue(), groupOld);
                    break;    // old group name
                case 37:
                case 65:
                    groupNew = identityManager.createUidGroupOr(pair.getValue(), groupNew);
                    break;    // new group name
                // In this packet key 1, parsed as an owner identity, supplies the recipient.
                case 1:
                    recipient = identityManager.parseOwnerUidOr(pair.getValue(), recipient);
                    break;    // recipient
                default:
                    if( logParseUnused ) logUnused(pair);
                    break;
            }
        }
    }

    /**
     * Checks if the packet action is supported
     */
    @Override
    final boolean isSupportedAction(MessageType action) {
        return MessageType.GROUPRENAME == action || MessageType.GOTGROUPRENAME == action;
    }

    /**
     * True only when both groups resolved; the recipient is not checked and may still be null.
     */
    public boolean hasGroups() {
        return null != groupOld && null != groupNew;

    }

    public UidGroup getGroupOld() {
        return groupOld;
    }

    public UidGroup getGroupNew() {
        return groupNew;
    }

    public UserUid getRecipient() {
        return recipient;
    }

    @Override
    public final String toString() {
        return super.toString() + "\n" + "GroupOld='" + groupOld + "', GroupNew='" + groupNew + "', Recipient=" + recipient;
    }
}

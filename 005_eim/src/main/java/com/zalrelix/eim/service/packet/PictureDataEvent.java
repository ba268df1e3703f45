/*
 * Carries received picture bytes for a user, together with the share descriptor they belong to; it
 * is an event built locally rather than one parsed from a packet. The constructor rejects null
 * arguments and any descriptor that cannot identify its picture. As a result, every instance holds
 * a descriptor of type 1 or 2 with its matching identifier.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.service.session.PictureShare;
import com.zalrelix.eim.service.session.PresenceState;
import com.zalrelix.eim.service.session.UserUid;

public final class PictureDataEvent extends UnknownRequest {
    private final UserUid user;
    private final PictureShare descriptor;
    private final byte[] data;

    public PictureDataEvent(UserUid user, PictureShare descriptor, byte[] data) {
        super(PacketType.PictureDataUpdate, PresenceState.AVAILABLE);
        if (null == user) {
            throw new NullPointerException("uidUser");
        }
        if (null == descriptor) {
            throw new NullPointerException("descriptorPict");
        }
        if (null == data) {
            throw new NullPointerException("data");
        }
        // Type 0 is always rejected, type 1 needs an avatar uid and type 2 needs a checksum. Any
        // other type throws IllegalStateException.
        switch (descriptor.getType()) {
            case 0:
                throw new IllegalArgumentException("Cannot create event with unshare descriptor: " + descriptor + " for " + user);
            case 1:
                if (null == descriptor.getAvatarUid()) {
                    throw new IllegalArgumentException("Cannot avatar uid: " + descriptor + " for " + user);
                }
                break;
            case 2:
                if (null == descriptor.getChecksum()) {
                    throw new IllegalArgumentException("Cannot photo checksum: " + descriptor + " for " + user);
                }
                break;
            default:
                throw new IllegalStateException();
        }
        this.user = user;
        this.descriptor = descriptor;
        this.data = data;
    }

    public UserUid getUser() {
        return user;
    }

    public PictureShare getDescriptor() {
        return descriptor;
    }

    /**
     * Returns the array given to the constructor itself, not a copy.
     */
    public byte[] getData() {
        return data;
    }

    @Override
    public String toString() {
        // Appends the user, the descriptor and a DbgEx rendering of the data to the base
        // description.
        return super.toString() + DbgEx.toString("user: " + user + ", descriptor=" + descriptor + ": ", data, 0, 64, 0, true);
    }
}

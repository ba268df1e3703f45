/*
 * Outgoing action that hands the service the picture attributes of either the owner or a contact,
 * chosen by the owner flag; user and attributes must both be non-null, so a service can read them
 * without checks.
 */
package com.zalrelix.eim.model.event;

import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.picture.EIMPictureAttributes;

/**
 * Sends the picture attributes of the owner or of a contact.
 */
public final class AvatarEvent
    extends Action
{
    private final boolean              owner;
    private final UidUser              user;
    private final EIMPictureAttributes attributes;

    public AvatarEvent (final boolean              owner,
                        final UidUser              user,
                        final EIMPictureAttributes attributes)
    {
        // Both references are required even when the owner flag is true, so the owner's own uid
        // must be passed as well.
        if (null == user) throw new NullPointerException ("uidUser");
        if (null == attributes) throw new NullPointerException ("attributes");
        this.owner      = owner;
        this.user       = user;
        this.attributes = attributes;
    }

    public boolean isOwner ()
    {
        return this.owner;
    }

    public UidUser getUser ()
    {
        return this.user;
    }

    public EIMPictureAttributes getAttributes ()
    {
        return this.attributes;
    }

    @Override
    public String toString ()
    {
        return "<- Avatar: owner=" + this.owner +
               ", user=" + this.user +
               ", attributes=" + this.attributes;
    }
}

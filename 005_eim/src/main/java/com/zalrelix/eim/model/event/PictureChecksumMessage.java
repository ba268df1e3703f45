/*
 * Incoming event announcing a picture checksum, optionally with a URL, for either the owner or a
 * given user. All four constructors lead into the last one. Ownership is encoded by a null user
 * rather than a separate flag, so isOwner only tests user for null. No argument is checked, so
 * checksum and url may also be null.
 */
package com.zalrelix.eim.model.event;

import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.util.EIMChecksum;

import java.net.URL;

public final class PictureChecksumMessage
    extends BaseEvent
{
    private final UidUser             user;
    private final EIMChecksum checksum;
    private final URL                 url;
    
    public PictureChecksumMessage (final EIMChecksum checksum)
    {
        this (null, checksum, null);
    }

    public PictureChecksumMessage (final EIMChecksum checksum, final URL url)
    {
        this (null, checksum, url);
    }

    public PictureChecksumMessage (final UidUser             user,
                                   final EIMChecksum checksum)
    {
        this (user, checksum, null);
    }

    public PictureChecksumMessage (final UidUser             user,
                                   final EIMChecksum checksum,
                                   final URL                 url)
    {
        this.user     = user;
        this.checksum = checksum;
        this.url      = url;
    }

    /**
     * For example, new PictureChecksumMessage(checksum, url) yields isOwner() true and getUser()
     * null.
     */
    public boolean             isOwner  ()
    {
        return null == this.user;
    }

    public UidUser             getUser  ()
    {
        return this.user;
    }

    public EIMChecksum getChecksum () 
    {
        return this.checksum;
    }

    public URL                 getUrl   ()
    {
        return this.url;
    }

    @Override
    public String toString ()
    {
        return "-> PictureChecksum : "        +
               (this.isOwner () ? "Owner" : "user=" + this.user) +
               ", checksum=" + this.checksum          + 
               ", URL="      + this.url;
    }
}

/*
 * Incoming event delivering picture data, with its checksum and URL, for either the owner or a
 * given user. The two public constructors choose the owner flag and forward to one private
 * constructor, which validates the user and the picture bytes. Unlike PictureChecksumMessage,
 * ownership here is an explicit flag rather than a null user.
 */
package com.zalrelix.eim.model.event;

import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.picture.EIMPictureData;
import com.zalrelix.eim.util.EIMChecksum;

import java.net.URL;

public final class PictureMessage
    extends BaseEvent
{
    /**
     * Set to true only by the constructor that takes no user, and the user is then null.
     */
    private final boolean             owner;
    private final UidUser             user;
    private final EIMPictureData                  picture;
    private final EIMChecksum  checksum;
    private final URL                 url;

    /**
     * Private, so the two public constructors supply the only pairings: false with a user that
     * must be non-null, or true with null.
     */
    private PictureMessage (final boolean                    owner,
                            final UidUser             user,
                            final EIMPictureData                  picture,
                            final EIMChecksum checksum,
                            final URL url)
    {
        // Checksum and URL are assigned before validation and are never checked, so either may be
        // null.
        this.checksum   = checksum;
        this.url        = url;
        
        if (false == owner  &&
            null  == user) throw new NullPointerException ("uidUser");

        if (null == picture)
        {
            throw new NullPointerException ("picture");
        }
        // Reads the bytes once to reject both missing and zero-length data; for example, a picture
        // holding new byte[0] throws IllegalArgumentException.
        byte[] pictureData = picture.getData ();
        if (null == pictureData)
            throw new NullPointerException ("picture data");

        if (pictureData.length <= 0)
            throw new IllegalArgumentException ("picture empty data");

        this.user    = user;
        this.picture = picture;
        this.owner   = owner;

    }

    public PictureMessage (final UidUser             user,
                           final EIMPictureData                  picture,
                           final EIMChecksum checksum,
                           final URL url)
    {
        this (false, user, picture, checksum, url);
    }

    public PictureMessage (final EIMPictureData                  picture,
                           final EIMChecksum checksum,
                           final URL url)
    {
        this (true, null, picture, checksum, url);
    }

    public UidUser             getUser     ()
    {
        return this.user;
    }

    public EIMPictureData                  getPicture  ()
    {
        return this.picture;
    }

    public EIMChecksum getChecksum ()
    {
        return this.checksum;
    }

    public URL getUrl ()
    {
        return this.url;
    }

    public boolean isOwner ()
    {
        return this.owner;
    }

    @Override
    public String toString ()
    {
        return "-> Picture : " + 
               (this.owner ? "Owner" : "user=" + this.user) +
               ", checksum=" + this.checksum +
               ", url=" + this.url +
               ", picture="  + this.picture;
    }
}

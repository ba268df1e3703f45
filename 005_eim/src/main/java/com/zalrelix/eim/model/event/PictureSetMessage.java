/*
 * Outgoing action that either sets a picture or clears it. The one-argument constructor requires a
 * picture, while the no-argument constructor stores null. isCleared reports that null, and
 * toString prints it as PictureClear.
 */
package com.zalrelix.eim.model.event;

import com.zalrelix.eim.picture.EIMPictureData;

public final class PictureSetMessage
    extends Action
{
    private final EIMPictureData picture;

    public PictureSetMessage (final EIMPictureData picture)
    {
        if (null == picture) throw new NullPointerException ("picture");
        this.picture = picture;
    }

    public PictureSetMessage ()
    {
        this.picture = null;
    }


    public EIMPictureData getPicture ()
    {
        return this.picture;
    }

    public boolean isCleared ()
    {
        return null == this.picture;
    }

    @Override
    public String toString ()
    {
        return (null != this.picture) ? "<- PictureSet: " + this.picture :
                                        "<- PictureClear";
    }
}

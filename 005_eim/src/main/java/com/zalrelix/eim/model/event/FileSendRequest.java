/*
 * Incoming offer of files from a user, holding the count, total size and names together with the
 * transfer session through which the owner answers. User, names and session are required; count
 * and size are stored as given, so the count need not match the array length and a size of -1
 * means unknown.
 */
package com.zalrelix.eim.model.event;

import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.model.transfer.FileTransferCallback;

import java.util.Arrays;

/**
 * Files offered by a user: their count, total size (-1 if not known) and names, with the service
 * session that takes the owner's answer.
 */
public final class FileSendRequest
    extends BaseEvent
{
    private final UidUser              user;
    private final int                  count;
    private final long                 size;
    private final String[]             files;
    private final FileTransferCallback session;

    public FileSendRequest (final UidUser              user,
                            final int                  count,
                            final long                 size,
                            final String[]             files,
                            final FileTransferCallback session)
    {
        if (null == user)    throw new NullPointerException ("uidUser");
        if (null == files)   throw new NullPointerException ("files");
        if (null == session) throw new NullPointerException ("session");
        this.user    = user;
        this.count   = count;
        this.size    = size;
        // The array is kept by reference and returned as is, so a change made through getFiles is
        // seen by every holder of this event.
        this.files   = files;
        this.session = session;
    }

    public UidUser getUser ()
    {
        return this.user;
    }

    public int getCount ()
    {
        return this.count;
    }

    public long getSize ()
    {
        return this.size;
    }

    public String[] getFiles ()
    {
        return this.files;
    }

    public FileTransferCallback getSession ()
    {
        return this.session;
    }

    @Override
    public String toString ()
    {
        // Arrays.toString prints the names themselves rather than the array identity.
        return "-> FileSend: from=" + this.user +
               ", count=" + this.count +
               ", size=" + this.size +
               ", files=" + Arrays.toString (this.files);
    }
}

/*
 * An InProgress status event that also names the shared file it concerns and how far that file has
 * got, both fixed at construction.
 */
package com.zalrelix.eim.model.transfer;

/**
 * Bytes done of one file of a transfer.
 */
public class ProgressEvent extends TransferStatusEvent
{
    private final SharedFile file;
    private final long progress;

    public ProgressEvent(SharedFile file, long progress)
    {
        // The status is always InProgress, so the inherited getStatus reports it.
        super(TransferStatus.InProgress);
        this.file = file;
        this.progress = progress;
    }

    public final SharedFile getFile()
    {
        return file;
    }

    public final long getProgress()
    {
        return progress;
    }

    @Override
    public String toString()
    {
        return "Transfer progress " + file + ": " + progress;
    }
}

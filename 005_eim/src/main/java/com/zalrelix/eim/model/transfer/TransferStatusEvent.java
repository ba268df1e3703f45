/*
 * Holds one transfer status and stays unchanged after construction. The status-only constructor
 * rejects null and leaves message and error null. The two-argument constructor always means Failed
 * and takes either argument as null.
 */
package com.zalrelix.eim.model.transfer;

/**
 * A file transfer changed its status; a failure carries its message and cause.
 */
public class TransferStatusEvent
{
    private final TransferStatus status;
    private final String message;
    private final Throwable error;

    public TransferStatusEvent(TransferStatus status)
    {
        if (null == status) throw new NullPointerException("status");
        this.status = status;
        this.message = null;
        this.error = null;
    }

    public TransferStatusEvent(String message, Throwable error)
    {
        this.status = TransferStatus.Failed;
        this.message = message;
        this.error = error;
    }

    public final TransferStatus getStatus()
    {
        return status;
    }

    public final String getMessage()
    {
        return message;
    }

    public final Throwable getError()
    {
        return error;
    }

    @Override
    public String toString()
    {
        // Example: a Failed event with message "timeout" and no error prints as Transfer Failed
        // 'timeout'.
        return "Transfer " + status + (null != message ? " '" + message + '\'' : "") + (null != error ? " " + error : "");
    }
}

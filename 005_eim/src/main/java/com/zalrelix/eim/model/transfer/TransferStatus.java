package com.zalrelix.eim.model.transfer;

/**
 * State of a file transfer inside a service.
 */
public enum TransferStatus
{
    Create,
    Negotiate,
    Accepted,
    Rejected,
    Started,
    InProgress,
    Finished,
    Cancelling,
    Cancelled,
    Failed,
}

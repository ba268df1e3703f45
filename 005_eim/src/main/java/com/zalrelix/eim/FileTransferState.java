package com.zalrelix.eim;

/**
 * States a file transfer reports to its listeners.
 */
public enum FileTransferState {
    /** The other side accepted the transfer. */
    Accepted,
    /** The other side rejected the transfer. */
    Rejected,
    /** The two sides are negotiating the connection. */
    Connected,
    /** No connection could be made. */
    CouldNotConnect,
    /** Data started to flow. */
    Started,
    /** More data was sent or received. */
    InProgress,
    /** All files were transferred. */
    Finished,
    /** One of the sides cancelled the transfer. */
    Cancelled,
    /** The transfer failed. */
    Failed,
}

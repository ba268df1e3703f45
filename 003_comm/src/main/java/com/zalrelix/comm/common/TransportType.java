package com.zalrelix.comm.common;

/**
 * Transport a session runs on.
 */
public enum TransportType {
    SOCKET, DATAGRAM, VM_PIPE
}

package com.zalrelix.comm.common;

/**
 * Kinds of idleness a session reports: no reads, no writes, or neither.
 */
public enum IdleStatus {
    READER_IDLE, WRITER_IDLE, BOTH_IDLE
}

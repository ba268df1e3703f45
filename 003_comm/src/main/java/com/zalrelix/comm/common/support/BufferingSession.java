package com.zalrelix.comm.common.support;

/**
 * A session that holds decoded messages back until told to hand them on.
 */
public interface BufferingSession {
    void flushBuffer();
}

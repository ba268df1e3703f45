package com.zalrelix.comm.filter.codec;

/**
 * Where a decoder puts the messages it read.
 */
public interface DecoderProtocolOutput {
    void write(Object message);

    /**
     * Hands the messages written so far on to the next filter.
     */
    void flush();
}

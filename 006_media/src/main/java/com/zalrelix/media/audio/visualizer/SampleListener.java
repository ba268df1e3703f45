package com.zalrelix.media.audio.visualizer;

/**
 * Sink for raw sample bytes. SpectrumAnalyzer drops them while not started.
 */
public interface SampleListener
{
    /**
     * Write to the sample listener from the buffer, starting from the given
     * offset and using the specified amount of bytes.
     *
     * @param buffer The sample bufer to write from.
     * @param offset The position in the buffer to start from.
     * @param length The number of bytes to write.
     */
    public void write(byte[] buffer, int offset, int length);

    /**
     * Write to the sample listener from the buffer, starting from 0 and using
     * all bytes in the buffer.
     *
     * @param buffer The sample buffer to write from.
     */
    public void write(byte[] buffer);
}

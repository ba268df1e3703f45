package com.zalrelix.media.audio.visualizer;

/**
 * The playback line whose samples SpectrumAnalyzer follows: its buffer, sample layout and the
 * frame it is playing.
 */
public interface IAudioDataLine
{
    /** @return the size of the line's buffer in bytes */
    public int getBufferSize();

    /** @return the number of frames played since the line was opened */
    public long getLongFramePosition();

    /** @return the bytes of one frame, all channels */
    public int getFrameSize();

    /** @return the bits of one sample of one channel */
    public int getSampleSizeInBits();
}

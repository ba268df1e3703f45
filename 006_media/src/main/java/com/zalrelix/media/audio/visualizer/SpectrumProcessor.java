/*
 * Callback that receives each tick's left and right samples and the ratio of the tick interval to
 * its target.
 */
package com.zalrelix.media.audio.visualizer;

public interface SpectrumProcessor
{
    public void process(float[] leftSamples, float[] rightSamples, float percent);
}

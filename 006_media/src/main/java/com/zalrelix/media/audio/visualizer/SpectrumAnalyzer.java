/*
 * Receives interleaved sample bytes through write() into a ring buffer and runs a background
 * worker. At a target rate, the worker decodes left and right samples near the line's playback
 * position and passes them to each registered SpectrumProcessor. start() sizes the ring at twice
 * the line's buffer and records the starting frame; before start() and after stop(), writes are
 * dropped. The ring is guarded by lock, the processor list by its own monitor, and start and stop
 * by the instance.
 */
package com.zalrelix.media.audio.visualizer;

import java.util.ArrayList;

public class SpectrumAnalyzer implements SampleListener
{
    private static final int DEFAULT_BUFFER_SIZE = 2048;
    private static final int DEFAULT_RATE = 70;
    /**
     * Raw list of SpectrumProcessor; the worker copies it each tick, so processors can be added or
     * removed while the worker runs.
     */
    private ArrayList processors = new ArrayList();
    /**
     * Guards buffer and writePos during writes, and the worker's position bookkeeping.
     */
    private Object lock = new Object();
    private AnalyzerThread worker;
    private long currentIntervalNanos;
    private long targetIntervalNanos;
    private float[] leftSamples;
    private float[] rightSamples;
    private byte[] buffer;
    private int bufferSize;
    private int writePos;
    private IAudioDataLine line;

    public SpectrumAnalyzer()
    {
        this(DEFAULT_BUFFER_SIZE, DEFAULT_RATE);
    }

    public SpectrumAnalyzer(int bufferSize, int rate)
    {
        this.bufferSize = bufferSize;
        // A rate of 70 gives 1000000000 / 70 = 14285714 ns per tick; a rate of 0 throws
        // ArithmeticException.
        this.targetIntervalNanos = 1000000000L / rate;
        this.currentIntervalNanos = targetIntervalNanos;
    }

    public void addProcessor(SpectrumProcessor processor)
    {
        synchronized (processors) {
            processors.add(processor);
        }
    }

    public void removeProcessor(SpectrumProcessor processor)
    {
        synchronized (processors) {
            processors.remove(processor);
        }
    }

    public synchronized void start(IAudioDataLine line)
    {
        if (worker != null)
        {
            // Stopping sets worker to null, so the following check always passes and a fresh
            // session begins.
            stop();
        }
        if (worker == null)
        {
            this.line = line;
            this.buffer = new byte[line.getBufferSize() << 1];
            this.leftSamples = new float[bufferSize];
            this.rightSamples = new float[bufferSize];
            this.writePos = 0;
            this.worker = new AnalyzerThread();
            // Frame positions read later are measured from this one.
            this.worker.startFramePos = this.line.getLongFramePosition();
            new Thread(worker).start();
        }
    }

    /**
     * Only asks the worker to end; the worker finishes its current tick with the line and ring it
     * captured.
     */
    public synchronized void stop()
    {
        if(worker != null)
        {
            worker.stop();
            worker = null;
            buffer = null;
            line = null;
        }
    }

    private void writeBytes(final byte[] b, final int off, int len)
    {
        synchronized(lock) {
            if (buffer == null)
                return;

            int extra = 0;
            // Splits a write that reaches the ring end: with a ring length of 8, writePos 6 and
            // len 4, bytes go to 6..7 and then 0..1, and writePos becomes 2.
            if (writePos + len > buffer.length - 1)
            {
                extra = (writePos + len) - buffer.length;
                len = buffer.length - writePos;
            }

            System.arraycopy(b, off, buffer, writePos, len);

            if (extra > 0)
            {
                System.arraycopy(b, off + len, buffer, 0, extra);
                writePos = extra;
            }
            else {
                writePos += len;
            }
        }
    }

    public void write(final byte[] b)
    {
        writeBytes(b, 0, b.length);
    }

    public void write(final byte[] b, final int off, int len)
    {
        writeBytes(b, off, len);
    }

    /**
     * Field initializers copy the outer line and buffer before the constructor body runs, which is
     * why start() assigns them before creating the worker.
     */
    private class AnalyzerThread implements Runnable
    {
        volatile boolean running = true;
        long lastFramePos = 0;
        long startFramePos = 0;
        // This worker keeps its own session's line, ring and wrap count, so a later stop() or
        // start() does not change them under a tick in progress.
        IAudioDataLine line = SpectrumAnalyzer.this.line;
        byte[] buffer = SpectrumAnalyzer.this.buffer;
        long wrapCount = 0;

        int frameSize;
        int spareCount;
        int bytesPerSample;
        /**
         * Equals 2 to the power bits-1, for example 32768 for 16-bit samples, so a signed sample
         * divides into the range -1 to just under 1.
         */
        int scale;

        public AnalyzerThread()
        {
            this.frameSize = line.getFrameSize();
            int bitsPerChannel = line.getSampleSizeInBits();
            bytesPerSample = bitsPerChannel / 8;
            scale = 1;
            for (int i = 1; i < bitsPerChannel; i++)
            {
                scale <<= 1;
            }
        }

        /**
         * Computes the playback lag of the playback line represented as
         * amount of bytes that the playback lags behind the "writePos" position in
         * buffer.
         *
         * @return A byte position in buffer that the playback reads just now.
         */
        private int computeLag()
        {

            long framePos;
            long frames;
            int start;

            // Converts the frame position saved on the previous call into a ring offset, then
            // stores the current position. With frameSize 4, an 8192-byte ring, a saved position
            // of 3000 and wrapCount 0, the 12000 bytes pass the ring end once, so wrapCount
            // becomes 1 and the result is 3808.
            synchronized(lock) {
                framePos = line.getLongFramePosition() - startFramePos;
                frames = lastFramePos;
                lastFramePos = framePos;
                start = (int) ((frames * frameSize) - (buffer.length * wrapCount));
                while (start >= buffer.length)
                {
                    wrapCount++;
                    start -= buffer.length;
                }
            }

            return start;
        }

        public void run()
        {
            while (running)
            {
                long start = System.nanoTime();
                int lag = computeLag();
                // An offset of 0, as on the first tick, skips decoding and leaves the sample
                // arrays with their earlier contents.
                if (lag > 0)
                {
                    int pos = lag;
                    for (int counter = 0; counter < bufferSize; counter++)
                    {
                        // The read window may cross the ring end and continue at index 0.
                        if (pos >= buffer.length)
                        {
                            pos = pos - buffer.length;
                        }
                        final int buflen = buffer.length;
                        int i = 0;
                        // left channel
                        for (int j = bytesPerSample - 1; 0 <= j; j--)
                        {
                            if (j != bytesPerSample - 1)
                            {
                                i <<= 8;
                            }
                            int k = pos + j;
                            // A sample that straddles the ring end takes its remaining bytes from
                            // index 0.
                            if (k >= buflen)
                            {
                                k = k - buflen;
                            }
                            i += (j == bytesPerSample - 1) ? buffer[k] : (buffer[k] & 0xff);
                        }

                        pos = pos + bytesPerSample;

                        leftSamples[counter] = ((float) i) / scale;

                        i = 0;

                        // right channel
                        for (int j = bytesPerSample - 1; 0 <= j; j--)
                        {
                            if (j != bytesPerSample - 1)
                            {
                                i <<= 8;
                            }
                            int k = pos + j;
                            if (k >= buflen)
                            {
                                k = k - buflen;
                            }
                            i += (j == bytesPerSample - 1) ? buffer[k] : (buffer[k] & 0xff);
                        }
                        pos = pos + bytesPerSample;

                        rightSamples[counter] = ((float) i) / scale;
                    }
                }

                Object[] current;
                // The snapshot is taken under the list monitor so that processors run without
                // holding it.
                synchronized (processors) {
                    current = processors.toArray();
                }
                for (int i=0; i < current.length; i++) {
                    // The ratio is 1.0 when ticks keep the target interval and 2.0 when they take
                    // twice as long.
                    float percent = ((float)currentIntervalNanos) / targetIntervalNanos;
                    try {
                        SpectrumProcessor processor = (SpectrumProcessor) current[i];
                        processor.process(leftSamples, rightSamples, percent);
                    }
                    catch (Exception e)
                    {
                        // A failing processor is reported, and the remaining processors still run
                        // this tick.
                        System.err.println("-- DSP Exception: ");
                        e.printStackTrace();
                    }
                }

                // adjust ticking rate to meet targeted frame rate as possible
                long elapsed = System.nanoTime() - start;
                long remaining = currentIntervalNanos - elapsed;

                if (current.length == 0)
                {
                    // wait a full second if there are no processors
                    remaining = 1000000000L;
                }

                if (remaining > 0)
                {

                    try
                    {
                        // With 14285714 ns left, this sleeps 14 ms plus 285714 ns.
                        Thread.sleep(remaining / 1000000,   // whole milliseconds,
                                        // plus the remaining nanoseconds
                                        (int)remaining % 1000000);
                    }
                    catch (InterruptedException ie) {
                        // do nothing
                    }
                    // After a stretched interval, the time left over shrinks the interval back
                    // toward the target; otherwise the interval stays at the target.
                    if (currentIntervalNanos > targetIntervalNanos)
                    {
                        currentIntervalNanos -= remaining;
                    }
                    else {
                        currentIntervalNanos = targetIntervalNanos;
                    }
                }
                else {
                    // non-positive remainder means the frame ran late,
                    // so the interval is stretched by the overrun
                    currentIntervalNanos += -remaining;
                    // A late tick still sleeps 10 ms so that the worker pauses between
                    // back-to-back ticks.
                    try
                    {
                        Thread.sleep(10);
                    }
                    catch (InterruptedException ie) {
                        // do nothing
                    }
                }
            }
        }

        public void stop()
        {
            // running is volatile so the worker sees this change; it exits after its current tick
            // and sleep.
            running = false;
        }
    }
}

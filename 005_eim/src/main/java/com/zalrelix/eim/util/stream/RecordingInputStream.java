package com.zalrelix.eim.util.stream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Passes the bytes of a stream through and writes a copy of every byte read to a recorder, so the
 * data can be shown after it was consumed.
 */
public class RecordingInputStream extends FilterInputStream {
    private final OutputStream recorder;

    public RecordingInputStream(InputStream in, OutputStream recorder) {
        super(in);
        if (null == recorder) {
            throw new NullPointerException("recorder");
        }
        this.recorder = recorder;
    }

    public OutputStream getRecorder() {
        return recorder;
    }

    @Override
    public int read() throws IOException {
        final int b = super.read();
        if (b >= 0) {
            recorder.write(b);
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        final int count = super.read(b, off, len);
        if (count > 0) {
            recorder.write(b, off, count);
        }
        return count;
    }

    /**
     * Skipped bytes are read, so that they are recorded too.
     */
    @Override
    public long skip(long n) throws IOException {
        final byte[] buffer = new byte[(int) Math.min(Math.max(n, 0), 4096)];
        long skipped = 0;
        while (skipped < n) {
            final int count = read(buffer, 0, (int) Math.min(buffer.length, n - skipped));
            if (count < 0) {
                break;
            }
            skipped += count;
        }
        return skipped;
    }

    /**
     * Marks are not supported: a reset would record the same bytes twice.
     */
    @Override
    public boolean markSupported() {
        return false;
    }
}

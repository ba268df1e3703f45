package com.zalrelix.comm.handler.stream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream over the content of a message that counts the bytes read from it.
 */
public class ContentInputStream extends FilterInputStream {
    private long count = 0;

    public ContentInputStream(InputStream in) {
        super(in);
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        if (b >= 0) {
            count++;
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        if (n > 0) {
            count += n;
        }
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        long s = super.skip(n);
        count += s;
        return s;
    }

    /**
     * @return the number of bytes read or skipped so far
     */
    public long getCount() {
        return count;
    }
}

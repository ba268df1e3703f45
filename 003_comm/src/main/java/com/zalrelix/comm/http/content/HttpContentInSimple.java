/*
 * Collects an HTTP body in memory. createOutStream makes a byte buffer sized from the expected
 * length, and getAsBytes or writeTo then read back what was written.
 */
package com.zalrelix.comm.http.content;

import com.zalrelix.comm.IListenerTransfer;
import com.zalrelix.commonutil.dev.DbgEx;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class HttpContentInSimple extends HttpContentBase implements IHttpContentInSimple {

    private ByteArrayOutputStream buffer;

    public HttpContentInSimple() {
        this(null, -1);
    }

    public HttpContentInSimple(IListenerTransfer listener) {
        this(listener, -1);
    }

    public HttpContentInSimple(IListenerTransfer listener, int preferredChunkSize) {
        super(listener, preferredChunkSize);
    }

    /**
     * Null until createOutStream has been called.
     */
    public byte[] getAsBytes() {
        return buffer!= null ? buffer.toByteArray() : null;
    }

    @Override
    public void writeTo(OutputStream os) throws IOException {
        if(buffer!=null) {
            os.write(buffer.toByteArray());
        }
    }

    /**
     * Nothing to release, since the data lives in memory.
     */
    public void dispose() throws IOException {

    }

    /**
     * An unknown length of -1 gives an initial capacity of 8196. Lengths above Integer.MAX_VALUE
     * are rejected because the buffer size is an int. Each call starts a new, empty buffer.
     */
    public OutputStream createOutStream(long contentLength) {
        if (contentLength > Integer.MAX_VALUE) {
            throw new IllegalStateException("Content Length is too big");
        }
        long realContentLength = contentLength==-1?8196L:contentLength;
        this.buffer = new ByteArrayOutputStream((int) realContentLength);
        return this.buffer;
    }

    @Override
    public String toString() {
        return "HttpContentInSimple"+
                DbgEx.toString(this)+
                (null != buffer ? ", size=" + buffer.size() : "");
    }
}

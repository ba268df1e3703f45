/*
 * Receives an HTTP body into a given file. createOutStream opens a FileOutputStream on it, and
 * dispose closes that stream, after which a new one may be opened.
 */
package com.zalrelix.comm.http.content;

import com.zalrelix.comm.IListenerTransfer;
import com.zalrelix.commonutil.dev.DbgEx;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class HttpContentInFile extends HttpContentBase implements IHttpContentIn {
    private final File file;
    private OutputStream outStream;

    public HttpContentInFile(File file, IListenerTransfer listener) {
        this(file, listener, -1);
    }

    public HttpContentInFile(File file, IListenerTransfer listener, int preferredChunkSize) {
        super(listener, preferredChunkSize);
        // The file is required up front; the listener may be null.
        if (null == file) {
            throw new NullPointerException("file");
        }
        this.file = file;
    }

    public void dispose() throws IOException {
        if (outStream != null) {
            outStream.close();
            outStream = null;
        }

    }

    /**
     * Only one open stream per instance. contentLength is not used, and opening the file replaces
     * any existing content.
     */
    public OutputStream createOutStream(long contentLength) throws IOException {
        if (outStream != null) {
            throw new IOException("File stream already exist " + file.getName());
        }
        outStream = new FileOutputStream(file);
        return outStream;
    }

    public File getFile() {
        return file;
    }

    @Override
    public String toString() {
        return "HttpContentInFile" +
                DbgEx.toString(this) +
                ", file='" + file + '\'';
    }
}

/*
 * Sends a file as an HTTP body. Construction checks that the file exists, createInStream opens one
 * FileInputStream that dispose later closes, and the content length is the file size unless
 * chunked. toContentPart wraps the file as a part for multipart form data.
 */
package com.zalrelix.comm.http.content;

import com.zalrelix.comm.IListenerTransfer;
import com.zalrelix.commonutil.data.base.MimeType;
import com.zalrelix.commonutil.dev.DbgEx;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class HttpContentOutFile extends HttpContentOutBase {
    private final File file;
    private InputStream inStream = null;

    public HttpContentOutFile(File file, IListenerTransfer listenerTransfer, int preferredChunkSize) {
        this(file, listenerTransfer, preferredChunkSize, false);
    }

    /**
     * The existence check runs only here, so a file removed later fails only when its stream is
     * opened.
     */
    public HttpContentOutFile(File file, IListenerTransfer listenerTransfer, int chunkSize, boolean chunked) {
        super(listenerTransfer, chunkSize, chunked);
        if (null == file) {
            throw new NullPointerException("file");
        }
        if (!file.exists()) {
            throw new IllegalArgumentException("File does not exist=" + file);
        }
        this.file = file;
    }

    /**
     * A second call before dispose throws, so each instance serves one open stream at a time.
     */
    public InputStream createInStream() throws IOException {
        if (inStream != null) {
            throw new IOException("File stream already exist " + file.getName());
        }
        inStream = new FileInputStream(file);
        return inStream;
    }

    /**
     * Chunked content reports -1, meaning the length is not known in advance.
     */
    public long getContentLength() {
        if (isChunked()) {
            return -1;
        }
        return file.length();
    }

    public void dispose() throws IOException {
        if (inStream != null) {
            inStream.close();
            inStream = null;
        }
    }

    @Override
    public String toString() {
        return "HttpContentOutFile" +
                DbgEx.toString(this) +
                ", file='" + file + '\'';
    }

    /**
     * Chunked files are refused because the multipart body needs each part's length ahead of time.
     * The part is sent as binary, with a MIME type guessed from the file name and the application
     * stream type as the fallback.
     */
    public HttpContentOutPart toContentPart(String name) {
        if (isChunked()) {
            throw new IllegalStateException("Can not create content part, with chunk content");
        }
        return new HttpContentOutPart(this, HttpTransferEncoding.ENC_BINARY,
                MimeType.getFromFileName(file.getName(), MimeType.MT_TEXT_APP_STREAM), file.getName(), name);
    }
}

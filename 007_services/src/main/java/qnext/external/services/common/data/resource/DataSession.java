/*
 * Serves the bytes of a DataResponse in chunks from either an in-memory array or a file, starting
 * at a given offset and stopping after a given total size when that size is not -1. A session is
 * created over one source, read by repeated getNextChunk calls until it returns null, and ended
 * with closeDataRequest, after which reads fail. The offset is applied by skipping on the first
 * read, and getDataSessionSegment opens a new, independent session over the same source for
 * another range.
 */
package qnext.external.services.common.data.resource;

import com.zalrelix.commonutil.io.stream.StreamUtil;
import com.zalrelix.service.resource.DataResponse;
import com.zalrelix.service.resource.IDataSession;
import com.zalrelix.service.resource.ResourceException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import qnext.external.services.develop.debug.DebugLog;
import qnext.external.services.develop.debug.DebugLog.LogLevel;

public class DataSession implements IDataSession {
    /**
     * Debug switch read once at class load; when on, getSize reports -1 whatever the real total
     * size is.
     */
    private static final boolean RETURN_UNKNOWN_SIZE = DebugLog.isEnabled("ReturnUnknownSizeResourceAPI", false);
    private byte[] data;
    private File file;
    private final long offset;
    protected DataResponse response;
    private InputStream stream;
    private final long totalSize;
    /**
     * Bytes handed out so far; zero also marks that the initial offset has not yet been skipped.
     */
    private long position = 0;

    public DataSession(DataResponse dataResponse, byte[] data, long offset, long size) {
        this(dataResponse, offset, size);
        this.data = data;
        // The offset is not applied here; getNextChunk skips it on the first read.
        this.stream = new ByteArrayInputStream(data);
    }

    public DataSession(DataResponse dataResponse, File file, long offset, long size) throws ResourceException {
        this(dataResponse, offset, size);
        this.file = file;
        try {
            // The file is opened at once, so a missing file fails construction instead of the
            // first read.
            FileInputStream fileStream = new FileInputStream(file);
            this.stream = new BufferedInputStream(fileStream);
        } catch (FileNotFoundException e) {
            throw new ServiceException("Cannot load file: " + file, e);
        }
    }

    /**
     * Shared checks: a null response or a negative offset is rejected, while totalSize is not
     * checked and -1 stands for an unknown size.
     */
    protected DataSession(DataResponse dataResponse, long offset, long totalSize) {
        if (null == dataResponse) {
            throw new NullPointerException("dataResponse");
        }
        if (offset < 0) {
            throw new IllegalArgumentException("offset");
        }
        this.response = dataResponse;
        this.totalSize = totalSize;
        this.offset = offset;
    }

    @Override // com.zalrelix.service.resource.IDataSession
    public DataResponse getDataResponse() {
        if (ServiceResource.TRACE_ENABLED) {
            ServiceResource.trace(DebugLog.dump("getDataResponse of " + this + ": mime=" + this.response.getMimeType() + ", Properties:", this.response.getProperties(), 0));
        }
        return this.response;
    }

    /**
     * Zero or negative requests are logged and replaced by 32768, so a request of -5 reads up to
     * 32768 bytes.
     */
    protected final int clampChunkSize(int requestSize) {
        if (requestSize <= 0) {
            DebugLog.log("getNextChunk request invalid chunk size: " + requestSize, LogLevel.WARNING, false);
            return 32768;
        }
        return requestSize;
    }

    public byte[] getNextChunk(int requestSize) throws ResourceException {
        byte[] buffer = null;
        int chunkSize = clampChunkSize(requestSize);
        InputStream localStream = null;
        // The stream is read under the lock so a concurrent close is seen; a null stream means the
        // session was already closed.
        synchronized (this) {
            localStream = this.stream;
        }
        if (null == localStream) {
            throw new ServiceException("Already closed: " + this);
        }
        if (0 == this.position) {
            try {
                long skipped = 0;
                while (skipped < this.offset) {
                    long size = localStream.skip(this.offset);
                    if (size <= 0) {
                        throw new ServiceException("Zero skip to offset " + this.offset + " of " + this);
                    }
                    skipped += size;
                }
                if (ServiceResource.TRACE_ENABLED) {
                    ServiceResource.trace("getNextChunk move to offset" + this.offset + " of " + this);
                }
            } catch (IOException e) {
                DebugLog.logException(e);
                throw new ServiceException("Cannot skip initial offset " + this.offset + " of " + this, e);
            }
        }
        try {
            // available() can cap the chunk first, so a stream reporting 0 available bytes yields
            // a zero-size chunk.
            if (localStream.available() < chunkSize) {
                chunkSize = localStream.available();
            }
            // Then the chunk is capped at the bytes left in the total size: with totalSize 100,
            // position 90 and a request of 32, the chunk becomes 10.
            if (-1 != this.totalSize && this.totalSize - this.position < chunkSize) {
                chunkSize = (int) (this.totalSize - this.position);
            }
            buffer = new byte[chunkSize];
            int nRead = localStream.read(buffer);
            if (-1 != nRead) {
                this.position += nRead;
            }
            if (-1 != nRead && nRead != chunkSize) {
                DebugLog.warn("ResourceDataSession read less than chunk size " + nRead + " != " + chunkSize);
            }
            if (ServiceResource.TRACE_ENABLED) {
                ServiceResource.trace("getNextChunk " + chunkSize + " of " + this);
            }
        } catch (IOException e2) {
            DebugLog.logException(e2);
            throw new ServiceException("Cannot read chunk of " + this, e2);
        }
        // A zero-size chunk is returned as null rather than as an empty array.
        if (0 == chunkSize) {
            return null;
        }
        return buffer;
    }

    /**
     * Builds a fresh session over the same response and source with its own offset and size; a
     * file that cannot be reopened is logged and null is returned.
     */
    @Override // com.zalrelix.service.resource.IDataSession
    public IDataSession getDataSessionSegment(long offset, long size) {
        DataSession s = null;
        if (null != this.file) {
            try {
                s = new DataSession(this.response, this.file, offset, size);
            } catch (ResourceException e) {
                DebugLog.logException(e);
            }
        } else {
            s = new DataSession(this.response, this.data, offset, size);
        }
        if (ServiceResource.TRACE_ENABLED) {
            ServiceResource.trace("getDataSessionSegment offset=" + offset + ", size=" + size + " of " + this);
        }
        return s;
    }

    @Override // com.zalrelix.service.resource.IDataSession
    public void closeDataRequest() {
        InputStream localStream = null;
        // Taking and clearing the stream under the lock lets only one caller close it, and makes
        // later getNextChunk calls throw.
        synchronized (this) {
            localStream = this.stream;
            this.stream = null;
        }
        StreamUtil.close(localStream);
        this.data = null;
        this.file = null;
        if (ServiceResource.TRACE_ENABLED) {
            ServiceResource.trace("closeDataRequest " + this);
        }
    }

    @Override // com.zalrelix.service.resource.IDataSession
    public final long getSize() {
        return RETURN_UNKNOWN_SIZE ? -1 : this.totalSize;
    }

    /**
     * Describes the source as Binary or File, or as Stream once closing has cleared both source
     * fields.
     */
    public String toString() {
        StringBuilder b = new StringBuilder(64);
        b.append("DataSession ");
        if (null != this.data) {
            b.append("Binary size=").append(this.data.length);
        } else if (null != this.file) {
            b.append("File='").append(this.file).append('\'');
        } else {
            b.append("Stream");
        }
        if (this.offset > 0) {
            b.append(", offset=").append(this.offset);
        }
        b.append(", size=").append(this.totalSize);
        return b.toString();
    }
}

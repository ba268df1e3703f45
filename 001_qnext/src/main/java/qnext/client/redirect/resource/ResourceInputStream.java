/*
 * Adapts an IDataSession to an InputStream. Each block read asks the session for the next chunk of
 * up to len bytes, and a null or empty chunk ends the stream. The single-byte and whole-array
 * reads both route through the three-argument read, and close ends the session's data request.
 */
package qnext.client.redirect.resource;

import com.zalrelix.service.resource.IDataSession;
import com.zalrelix.service.resource.ResourceException;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

import qnext.client.logging.ClientLogger;
import qnext.client.logging.LogCategory;

public class ResourceInputStream extends InputStream {
    Logger logger = ClientLogger.getLogger(LogCategory.REDIRECT);
    private IDataSession dataSession;
    // throttles reads when the qnext.server.slowres property is "true"
    private boolean slowMode = false;

    public ResourceInputStream(IDataSession dataSession) {
        this.dataSession = dataSession;
        // The property is read once here, so changing it later has no effect on a stream that
        // already exists.
        String slow = System.getProperty("qnext.server.slowres");
        if (slow != null && slow.equalsIgnoreCase("true")) {
            slowMode = true;
        }
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        try {
            if (off > 0) {
                logger.warning("resource stream offsets are not supported!: " + off);
            }

            // In slow mode every chunk fetch is preceded by a 60 ms pause, so a 10-chunk resource
            // takes at least 600 ms.
            if (slowMode) {
                try {
                    Thread.sleep(60);
                } catch (Exception e) {
                    // ignore
                }
            }

            // The session may return fewer than len bytes, and the count actually copied is what
            // the caller gets back.
            byte[] bytes = dataSession.getNextChunk(len);
            if (bytes == null || bytes.length == 0) {
                return -1;
            } else {
                System.arraycopy(bytes, 0, b, off, bytes.length);
                return bytes.length;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // Logs the buffer shape for diagnosis, then rethrows the same exception unchanged.
            logger.warning("array index out of bounds exception found reading resource stream!");
            if (b == null) {
                logger.warning("array b is null!");
            }
            if (off != 0) {
                logger.warning("unsupported offset: " + off);
            }
            logger.warning("b length=" + (b == null ? "null" : b.length) + ", off=" + off + ", len=" + len);
            throw e;
        } catch (ResourceException e) {
            // Only the message of the ResourceException is carried over into the IOException.
            throw new IOException("resource exception: " + e.getMessage());
        }
    }

    @Override
    public int read() throws IOException {
        // read one byte
        byte[] bytes = new byte[1];
        int bytesRead = read(bytes, 0, 1);
        if (bytesRead < 0) {
            return bytesRead;
        } else {
            // Masking keeps byte values in the range 0 to 255 so they cannot be confused with -1
            // for end of stream; a byte of 0xFF returns 255 rather than -1.
            return bytes[0] & 0xFF;
        }
    }

    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public void close() throws IOException {
        dataSession.closeDataRequest();
    }

}

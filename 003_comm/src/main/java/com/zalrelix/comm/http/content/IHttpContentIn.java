package com.zalrelix.comm.http.content;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Where a received HTTP body goes.
 */
public interface IHttpContentIn extends IHttpContent {
    /**
     * @param contentLength the expected size, or -1 if it is not known
     * @return the stream the body is written to
     */
    OutputStream createOutStream(long contentLength) throws IOException;
}

package com.zalrelix.comm.http.content;

import java.io.IOException;
import java.io.InputStream;

/**
 * HTTP body to send.
 */
public interface IHttpContentOut extends IHttpContent {
    /**
     * @return the size of the body, or -1 to send it chunked
     */
    long getContentLength();

    /**
     * @return a stream reading the body from its start
     */
    InputStream createInStream() throws IOException;
}

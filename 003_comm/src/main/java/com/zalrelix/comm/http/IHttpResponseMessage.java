package com.zalrelix.comm.http;

import com.zalrelix.comm.http.content.IHttpContentOut;

/**
 * The response a server sends: its status, headers and body.
 */
public interface IHttpResponseMessage extends HttpResponseMessage {
    void setContentOut(IHttpContentOut content);
}

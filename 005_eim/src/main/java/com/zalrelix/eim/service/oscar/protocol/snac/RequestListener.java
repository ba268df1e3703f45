package com.zalrelix.eim.service.oscar.protocol.snac;

/**
 * Told of each reply to a request sent through a RequestSender.
 */
public interface RequestListener {
    void handleResponse(ResponseEvent event);
}

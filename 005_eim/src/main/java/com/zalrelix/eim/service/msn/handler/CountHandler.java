package com.zalrelix.eim.service.msn.handler;

/**
 * Takes the member count the server reports for a call.
 */
public interface CountHandler {
    void setCount(int count);
}

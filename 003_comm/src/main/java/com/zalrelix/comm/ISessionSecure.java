package com.zalrelix.comm;

import java.io.IOException;

/**
 * A packet session that can switch to TLS/SSL.
 */
public interface ISessionSecure extends ISessionSimple {
    void startHandshake() throws IOException;
}

package com.zalrelix.comm;

import javax.net.ssl.SSLContext;

/**
 * Connection properties of a TLS/SSL connection.
 */
public interface IPropertiesConnectionSecure extends IPropertiesConnection {
    SSLContext getSLLContext();

    void setSLLContext(SSLContext sslContext);
}

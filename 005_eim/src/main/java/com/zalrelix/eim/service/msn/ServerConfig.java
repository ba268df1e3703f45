package com.zalrelix.eim.service.msn;

import com.zalrelix.comm.IPropertiesConnection;

/**
 * Connection settings for one session: host, port, timeout and User-Agent.
 */
public interface ServerConfig {
    IPropertiesConnection getConnection();

    String getHost();

    int getPort();

    /**
     * @return the actual User-Agent provided by this session
     */
    String getUserAgent();

    int getTimeout();

    StatusMessage getPictureSize();
}

package com.zalrelix.eim.service.oscar.data.oscar;

import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.eim.service.oscarimpl.protocol.ScreenName;

/**
 * What a session needs to sign on: the screen name, the password, where the authorizer is and how
 * long a write may block.
 */
public final class LoginProperties {
    private final ScreenName screenName;
    private final String password;
    private final IPropertiesConnection connectionProperties;
    private final long writeTimeout;

    /**
     * @param writeTimeout milliseconds a write may block; zero or less writes without a timeout
     */
    public LoginProperties(final ScreenName screenName, final String password, final IPropertiesConnection connectionProperties, final long writeTimeout) {
        if (null == screenName) {
            throw new NullPointerException("screenName");
        }
        if (null == connectionProperties) {
            throw new NullPointerException("connectionProperties");
        }
        this.screenName = screenName;
        this.password = null == password ? "" : password;
        this.connectionProperties = connectionProperties;
        this.writeTimeout = writeTimeout;
    }

    public ScreenName getScreenName() {
        return screenName;
    }

    public String getPassword() {
        return password;
    }

    /** The authorizer's host, port and proxy; the sign-on server is reached through the same proxy. */
    public IPropertiesConnection getConnectionProperties() {
        return connectionProperties;
    }

    public long getWriteTimeout() {
        return writeTimeout;
    }

    @Override
    public String toString() {
        return "LoginProperties{" + screenName + " at " + connectionProperties.getHostName() + ':' + connectionProperties.getPort() + '}';
    }
}

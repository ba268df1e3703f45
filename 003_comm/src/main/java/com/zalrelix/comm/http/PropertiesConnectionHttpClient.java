package com.zalrelix.comm.http;

import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.comm.ProxyEx;

/**
 * The Class PropertiesConnectionHttpClient is the properties of connection to the http server.
 */
public final class PropertiesConnectionHttpClient extends PropertiesConnection {

    /**
     * Instantiates a new properties connection http client.
     *
     * @param hostName the host name or ip address
     * @param port the port number
     */
    public PropertiesConnectionHttpClient(String hostName, int port) {
        // Timeout and proxy are left as the two-argument base constructor sets them.
        super(hostName, port);
    }

    /**
     * Instantiates a new properties connection http client.
     *
     * @param hostName the host name or ip address
     * @param port the port number
     * @param timeOutMs the time out in milliseconds
     */
    public PropertiesConnectionHttpClient(String hostName, int port, int timeOutMs) {
        super(hostName, port, timeOutMs);
    }

    /**
     * Instantiates a new properties connection http client.
     *
     * @param hostName the host name or ip address
     * @param port the port number
     * @param proxy the proxy necessary to connect
     */
    public PropertiesConnectionHttpClient(String hostName, int port, ProxyEx proxy) {
        super(hostName, port, proxy);
    }

    /**
     * Instantiates a new properties connection http client.
     *
     * @param hostName the host name or ip address
     * @param port the port number
     * @param timeOutMs the time out in milliseconds
     * @param proxy the proxy necessary to connect
     */
    public PropertiesConnectionHttpClient(String hostName, int port, int timeOutMs, ProxyEx proxy) {
        super(hostName, port, timeOutMs, proxy);
    }

    /**
     * Clones the current properties of http connection
     *
     * @return the cloned http connection properties
     */
    @Override
    public PropertiesConnection clone() {
        // Host, port and timeout are copied. The proxy is cloned so the copy does not share a
        // proxy object, and a null proxy stays null. The declared return type is the base class,
        // but the object is always a PropertiesConnectionHttpClient.
        return new PropertiesConnectionHttpClient(getHostName(), getPort(), getTimeOutMs(),
                getProxy() == null ? null : this.getProxy().clone());
    }


}

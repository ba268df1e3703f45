package com.zalrelix.comm;

/**
 * Where to connect: host, port, connect timeout and the proxy to go through.
 */
public interface IPropertiesConnection extends Cloneable {
    String getHostName();

    int getPort();

    ProxyEx getProxy();

    /**
     * @return the connect timeout in milliseconds, -1 for the default
     */
    int getTimeOutMs();

    void setConnectTimeOut(int timeOutMs);

    void setProxy(ProxyEx prx);

    void setPort(int port);

    void setHostName(String hostName);

    IPropertiesConnection clone();
}

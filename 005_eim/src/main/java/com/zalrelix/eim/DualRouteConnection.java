package com.zalrelix.eim;

import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.comm.ProxyEx;

/**
 * An IConnection able to select between http and tcp connections.
 */
public class DualRouteConnection extends PropertiesConnection {
// ------------------------------ FIELDS ------------------------------

    /**
     * Auto decision depends of proxy.
     */
    public static final int MODE_AUTO = 0;
    /**
     * Use tcp connection.
     */
    public static final int MODE_TCP = 1;
    /**
     * Use http connection.
     */
    public static final int MODE_HTTP = 2;

    private static final boolean DEBUG = false;
    /**
     * Connect using the given tcp host name.
     */
    private String tcpHost;
    /**
     * Connect using the given tcp port.
     */
    private int tcpPort;
    /**
     * Connect using the given http host name.
     */
    private String httpHost;
    /**
     * Connect using the given http port.
     */
    private int httpPort;
    /**
     * Set to true if new host name is set, if false, we must get the host name from @link# useHttp when requested.
     */
    private boolean hostOverridden = false;
    /**
     * Set to true if new port is set, if false, we must get the port from @link# useHttp when requested.
     */
    private boolean portOverridden = false;
    /**
     * The connection mode.
     */
    private int mode = MODE_AUTO;

// --------------------------- CONSTRUCTORS ---------------------------

    /**
     * Creates a new DualRouteConnection object.
     *
     * @param tcpHost  tcp host name
     * @param tcpPort  tcp port number
     * @param httpHost http host name
     * @param httpPort http port number
     */
    public DualRouteConnection(String tcpHost, int tcpPort, String httpHost, int httpPort) {
        // The base class is seeded with the tcp values. getHostName and getPort ignore the stored
        // base values until setHostName or setPort is called.
        super(tcpHost, tcpPort);
        this.tcpHost = tcpHost;
        this.tcpPort = tcpPort;
        this.httpHost = httpHost;
        this.httpPort = httpPort;
    }

    /**
     * Returns the host name that may used to connect to the server.
     *
     * @return the host name
     */
    @Override
    public String getHostName() {
        // Host and port are overridden independently. After only setHostName("h") in MODE_HTTP,
        // getHostName returns "h" while getPort still returns httpPort. In MODE_AUTO the choice
        // follows the current proxy, so two calls may differ if the proxy changes between them.
        String hostName;
        if (hostOverridden)
            hostName = super.getHostName();
        else
            hostName = (useHttp()) ? httpHost : tcpHost;
        return hostName;
    }

    /**
     * Returns the port that may used to connect to the server.
     *
     * @return the port to connect to
     */
    @Override
    public int getPort() {
        int port;
        if (portOverridden)
            port = super.getPort();
        else
            port = (useHttp()) ? httpPort : tcpPort;
        return port;
    }

// --------------------- GETTER / SETTER METHODS ---------------------

    /**
     * Sets the connection type {@link #MODE_TCP}, {@link #MODE_HTTP} or {@link #MODE_AUTO}.
     *
     * @param type new connection type
     */
    public void setMode(int type) {
        // Rejecting other values keeps mode within the three constants. The default branch of
        // useHttp relies on this.
        switch (type) {
            case MODE_AUTO:
            case MODE_TCP:
            case MODE_HTTP:
                this.mode = type;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Returns the connection type {@link #MODE_TCP}, {@link #MODE_HTTP} or {@link #MODE_AUTO}.
     *
     * @return the connection type
     */
    public int getMode() {
        return mode;
    }

    /**
     * Returns if {@link #getHostName} returns the http host name.
     *
     * @return if {@link #getHostName} returns the http host name.
     */
    public boolean useHttp() {
        // A null proxy counts as non-http, so MODE_AUTO without a proxy connects over tcp.
        switch (mode) {
            case MODE_AUTO:
                return isProxyHttp(getProxy());
            case MODE_TCP:
                return false;
            case MODE_HTTP:
                return true;
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Sets the host name used to connect to the server. After calling this method, {@link #getHostName} returns always
     * the given host name.
     *
     * @param hostName the new host name
     */
    @Override
    public void setHostName(String hostName) {
        // No method clears hostOverridden. Once it is set, setTcpHost and setHttpHost no longer
        // change what getHostName returns for the life of the object.
        applyHostName(hostName);
        hostOverridden = true;
    }

// ------------------------ convenince methods --------------------

    /**
     * Sets the host name used to connect to the server. The flag of host overwriting stays unchanged.
     *
     * @param hostName the new host name
     */
    private void applyHostName(String hostName) {
        // This writes the base value without marking it as an override, so getHostName keeps
        // choosing between the tcp and http hosts.
        super.setHostName(hostName);
    }

    /**
     * Sets the port used to connect to the server.After calling this method, {@link #getPort()} returns always the given
     * port.
     *
     * @param port the port
     */
    @Override
    public void setPort(int port) {
        // As with the host, the override is permanent: no method clears portOverridden.
        applyPort(port);
        portOverridden = true;
    }

// ------------------------ convenince methods --------------------

    /**
     * Sets the port used to connect to the server. The flag of port overwriting stays unchanged.
     *
     * @param port the port
     */
    private void applyPort(int port) {
        // This writes the base port without setting portOverridden.
        super.setPort(port);
    }

// ------------------------ Tcp and Http specific ------------------------------

    /**
     * Returns the host name used to connect via tcp if {@link #useHttp} returns false.
     *
     * @return the host name used to connect via tcp
     */
    public String getTcpHost() {
        return tcpHost;
    }

    /**
     * Returns the port used to connect via tcp if {@link #useHttp} returns false.
     *
     * @return the port used to connect via tcp
     */
    public int getTcpPort() {
        return tcpPort;
    }

    /**
     * Returns the host name used to connect via http if {@link #useHttp} returns true.
     *
     * @return the host name used to connect via http
     */
    public String getHttpHost() {
        return httpHost;
    }

    /**
     * Returns the port used to connect via http if {@link #useHttp} returns true.
     *
     * @return the port used to connect via http
     */
    public int getHttpPort() {
        return httpPort;
    }

    /**
     * Sets the host name used to connect via tcp if {@link #useHttp} returns false. Only if {@link #setHostName} is not called,
     * this value will be used by {@link #getHostName} to provide the host name.
     *
     * @param tcpHost the new host name
     */
    public void setTcpHost(String tcpHost) {
        this.tcpHost = tcpHost;
    }


// ------------------------- OTHER METHODS -------------------------

    /**
     * Sets the port used to connect via tcp if {@link #useHttp} returns false. Only if {@link #setPort} is not called, this
     * value will be used by {@link #getPort()} to provide the port.
     *
     * @param tcpPort the tcp port
     */
    public void setTcpPort(int tcpPort) {
        this.tcpPort = tcpPort;
    }

    /**
     * Sets the host name used to connect via http if {@link #useHttp} returns true. Only if {@link #setHostName} is not called,
     * this value will be used by {@link #getHostName} to provide the host name.
     *
     * @param httpHost the new host name
     */
    public void setHttpHost(String httpHost) {
        this.httpHost = httpHost;
    }

    /**
     * Sets the port used to connect via http if {@link #useHttp} returns true. Only if {@link #setPort} is not called, this
     * value will be used by {@link #getPort()} to provide the port.
     *
     * @param httpPort the new port
     */
    public void setHttpPort(int httpPort) {
        this.httpPort = httpPort;
    }

    /**
     * Checks if the {@link ProxyEx} will use an http proxy.
     *
     * @param proxy the proxy, may be <b>null</b>
     * @return returns <b>true</b> if the proxy will use a http proxy otherwise false
     */
    public static final boolean isProxyHttp(ProxyEx proxy) {
        // The short-circuit keeps a null proxy from being dereferenced.
        return (null != proxy) && proxy.isHttp();
    }

    @Override
    public String toString() {
        StringBuilder res = new StringBuilder(super.toString());
        res.append("\n\tTcp=");
        res.append(tcpHost);
        res.append(':');
        res.append(tcpPort);
        res.append(", Http=");
        res.append(httpHost);
        res.append(':');
        res.append(httpPort);

        // The mode is printed as its numeric value: 0 auto, 1 tcp, 2 http.
        res.append(" Connection=").append(mode);

        return res.toString();
    }

}

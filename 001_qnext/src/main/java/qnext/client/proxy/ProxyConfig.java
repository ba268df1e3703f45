/*
 * Holds one set of connection settings as plain fields with getters and setters, and copy() makes
 * an independent duplicate. Ports, the UPnP mode and the proxy type are stored as given, with no
 * range checks, and the masks, host and credentials are plain strings.
 */
package qnext.client.proxy;

/**
 * The connection settings: the static TCP and UDP ports, UPnP mode, HTTP monitor and outgoing
 * port, the local and external network masks, and the proxy (type, host, port, credentials with
 * the password kept encrypted, NTLM host and domain).
 */
public class ProxyConfig
{
    /**
     * Defaults are zero, false and empty strings, so a fresh object returns no nulls unless a
     * setter is given null.
     */
    private int tcpPort = 0;
    private int udpPort = 0;
    private int upnpMode = 0;
    private boolean monitorEnabled = false;
    private int outgoingPort = 0;
    private String localMask = "";
    private String externalMask = "";
    private int proxyType = 0;
    private boolean active = false;
    private String host = "";
    private int port = 0;
    private boolean authenticate = false;
    private String username = "";
    /**
     * password and encryptedPassword are separate fields, and setting one never changes the other.
     */
    private String password = "";
    private String encryptedPassword = "";
    private String ntlmHost = "";
    private String ntlmDomain = "";

    /**
     * A copy holding the same values.
     */
    public ProxyConfig copy()
    {
        // The copy starts from the defaults and then gets each field assigned. A field added to
        // the class but not listed here would come back at its default in the copy.
        ProxyConfig c = new ProxyConfig();
        c.tcpPort = tcpPort;
        c.udpPort = udpPort;
        c.upnpMode = upnpMode;
        c.monitorEnabled = monitorEnabled;
        c.outgoingPort = outgoingPort;
        c.localMask = localMask;
        c.externalMask = externalMask;
        c.proxyType = proxyType;
        c.active = active;
        // Strings are immutable, so sharing them is harmless: a later setter on either object
        // replaces the field without affecting the other.
        c.host = host;
        c.port = port;
        c.authenticate = authenticate;
        c.username = username;
        c.password = password;
        c.encryptedPassword = encryptedPassword;
        c.ntlmHost = ntlmHost;
        c.ntlmDomain = ntlmDomain;
        return c;
    }

    /**
     * Setters store values unchecked, so a port of -1 or 70000 is kept as it is.
     */
    public int getTcpPort() { return tcpPort; }
    public void setTcpPort(int tcpPort) { this.tcpPort = tcpPort; }
    public int getUdpPort() { return udpPort; }
    public void setUdpPort(int udpPort) { this.udpPort = udpPort; }
    public int getUpnpMode() { return upnpMode; }
    public void setUpnpMode(int upnpMode) { this.upnpMode = upnpMode; }
    public boolean isMonitorEnabled() { return monitorEnabled; }
    public void setMonitorEnabled(boolean monitorEnabled) { this.monitorEnabled = monitorEnabled; }
    public int getOutgoingPort() { return outgoingPort; }
    public void setOutgoingPort(int outgoingPort) { this.outgoingPort = outgoingPort; }
    public String getLocalMask() { return localMask; }
    public void setLocalMask(String localMask) { this.localMask = localMask; }
    public String getExternalMask() { return externalMask; }
    public void setExternalMask(String externalMask) { this.externalMask = externalMask; }
    public int getProxyType() { return proxyType; }
    public void setProxyType(int proxyType) { this.proxyType = proxyType; }
    public boolean isActive() { return active; }
    public void setActive(boolean active) { this.active = active; }
    public String getHost() { return host; }
    public void setHost(String host) { this.host = host; }
    public int getPort() { return port; }
    public void setPort(int port) { this.port = port; }
    public boolean isAuthenticate() { return authenticate; }
    public void setAuthenticate(boolean authenticate) { this.authenticate = authenticate; }
    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public String getEncryptedPassword() { return encryptedPassword; }
    public void setEncryptedPassword(String encryptedPassword) { this.encryptedPassword = encryptedPassword; }
    public String getNtlmHost() { return ntlmHost; }
    public void setNtlmHost(String ntlmHost) { this.ntlmHost = ntlmHost; }
    public String getNtlmDomain() { return ntlmDomain; }
}

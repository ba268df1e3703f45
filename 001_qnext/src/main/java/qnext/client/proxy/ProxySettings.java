package qnext.client.proxy;

import com.zalrelix.comm.ProxyEx;
import com.zalrelix.sax.Utility;
import com.zalrelix.utility.BitStream;
import com.zalrelix.utility.NetworkHosts;
import com.zalrelix.utility.QnextPermission;
import com.zalrelix.utility.Toolbox;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.util.Locale;

import qnext.client.server.ClientContext;

/**
 * Singleton proxy settings wrapper, also installed as the default Authenticator.
 *
 */
public final class ProxySettings extends Authenticator
{
    public static final int TYPE_HTTP = 0;
    public static final int TYPE_SOCKS = 1;

    public static final int AUTH_NONE = 0;
    public static final int AUTH_BASIC = 1;
    public static final int AUTH_NTLM = 2;

    protected static final String ENCODED_PREFIX = "Encode:";

    private ProxyConfig settings = new ProxyConfig();
    private Proxy proxy = null;
    private boolean enabled = true;
    private boolean autoDetected = false;

    private static ProxySettings instance = new ProxySettings();

    private ProxySettings()
    {
        Authenticator.setDefault(this);
    }

    /**
     * Retrieves the singleton instance; requires the "getInstance" permission.
     * @return ProxySettings instance.
     */
    public static ProxySettings getInstance()
    {
        SecurityManager security = System.getSecurityManager();
        security.checkPermission(new QnextPermission("getInstance"));
    
        return instance;
    }

    /**
     * Retrieves a copy of the current configuration settings.
     * @return ProxyConfig instance containing a snapshot of the current configuration settings.
     */
    public ProxyConfig getSettings()
    {
        return settings.copy();
    }

    /* (non-Javadoc)
     * @see java.net.Authenticator#getPasswordAuthentication()
     */
    @Override
    public PasswordAuthentication getPasswordAuthentication()
    {
        SecurityManager security = System.getSecurityManager();
        security.checkPermission(new QnextPermission("getPasswordAuthentication"));
        
        return new PasswordAuthentication(getUsername(), getPassword().toCharArray());
    }

    /**
     * As the default Authenticator, answers only a proxy that asks (requestor type PROXY) and only
     * while proxy authentication is enabled; a web server's challenge gets no credentials. The
     * JDK's HTTP requests ask this way; its SOCKS handshake and this client's own callers ask
     * getPasswordAuthentication directly.
     */
    @Override
    public PasswordAuthentication requestPasswordAuthenticationInstance(String host, InetAddress addr, int port,
            String protocol, String prompt, String scheme, URL url, RequestorType reqType)
    {
        if(reqType != RequestorType.PROXY || !isAuthenticate())
            return null;

        return super.requestPasswordAuthenticationInstance(host, addr, port, protocol, prompt, scheme, url, reqType);
    }

    public boolean isAutoDetected()
    {
        return autoDetected;
    }

    /**
     * Specifies whether the proxy configuration is enabled.
     * @param enabled Set to true to enable; false to disable.
     */
    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setLocalMask(String localMask)
    {
        settings.setLocalMask(localMask);
    }

    /**
     * @return Local IP address mask.
     */
    public String getLocalMask()
    {
        return settings.getLocalMask();
    }

    /**
     * Specifies the external (ie. public facing) IP address mask.
     * @param externalMask IP address mask.
     */
    public void setExternalMask(String externalMask)
    {
        settings.setExternalMask(externalMask);
    }

    /**
     * @return External (ie. public facing) IP address mask.
     */
    public String getExternalMask()
    {
        return settings.getExternalMask();
    }

    /**
     * @param proxyType Assigns the proxy type to 1 of TYPE_HTTP(0) or TYPE_SOCKS(1)
     */
    public void setProxyType(int proxyType)
    {
        settings.setProxyType(proxyType);
    }

    /**
     * @return Current proxy type.  Possible values include TYPE_HTTP(0) or TYPE_SOCKS(1).
     */
    public int getProxyType()
    {
        return settings.getProxyType();
    }

    public void setProxyActive(boolean enabled)
    {
        settings.setActive(enabled);
    }

    /**
     * @return Boolean flag indicating whether the proxy is active.
     */
    public boolean isProxyActive()
    {
        return settings.isActive();
    }

    /**
     * @param auth Specifies whether to authenticate the proxy connection.
     */
    public void setAuthenticate(boolean auth)
    {
        settings.setAuthenticate(auth);
    }

    /**
     * @return Boolean flag indicating if to authenticate the proxy connection.
     */
    public boolean isAuthenticate()
    {
        return settings.isAuthenticate();
    }

    /**
     * @param host Assigns the DNS host name of the proxy server.
     */
    public void setHost(String host)
    {
        settings.setHost(host);
    }

    /**
     * @return DNS host name of the proxy server.
     */
    public String getHost()
    {
        return settings.getHost();
    }

    /**
     * Assigns the IP address port number served by the proxy server.
     * @param port IP address port.
     */
    public void setPort(int port)
    {
        settings.setPort(port);
    }

    /**
     * @return IP address port number served by the proxy.
     */
    public int getPort()
    {
        return settings.getPort();
    }

    /**
     * Assigns the account name required for proxy authentication.
     * @param username User account name required by the proxy to authenticate the connection.
     */
    public void setUsername(String username)
    {
        settings.setUsername(username);
    }

    /**
     * @return User account name required by the proxy to authenticate the connection.
     */
    public String getUsername()
    {
        return settings.getUsername();
    }

    /**
     * Assigns the user password required for proxy authentication.
     * @param password Password required by the proxy to authenticate the connection.
     */
    public void setPassword(String password)
    {
        SecurityManager security = System.getSecurityManager();
        security.checkPermission(new QnextPermission("setPassword"));

        settings.setPassword(password);
        try
        {
            settings.setEncryptedPassword(ENCODED_PREFIX + BitStream.encodeHexString(Toolbox.encryptData(password.getBytes(), getClientKey())));
        }
        catch(Exception e)
        {
            settings.setEncryptedPassword("");
        }
    }

    /**
     * @return Password required to authenticate the proxy connection.
     */
    public String getPassword()
    {
        SecurityManager security = System.getSecurityManager();
        security.checkPermission(new QnextPermission("getPassword"));

        return settings.getPassword();
    }

    /**
     * Specifies the password required to authenticate the connection.  A value starting with "Encode:"
     * holds the hex-encoded encrypted password, which is decrypted with the client key.
     * @param password Encoded password required by the proxy to authenticate the connection.
     */
    public void setEncodedPassword(String password)
    {
        SecurityManager security = System.getSecurityManager();
        security.checkPermission(new QnextPermission("setEncodedPassword"));

        try
        {
            if(password.startsWith(ENCODED_PREFIX))
            {
                byte[] bytes = BitStream.decodeHexString(password.substring(ENCODED_PREFIX.length()));
                bytes = Toolbox.decryptData(bytes, getClientKey());
                setPassword(new String(bytes));
            }
            else
                setPassword(password);
        }
        catch(Exception e) {}
    }

    public void setEncryptedPassword(String password)
    {
        settings.setEncryptedPassword(password);
    }


    /**
     * @return DNS host name of the proxy NTLM host.
     */
    public String getNtlmHost()
    {
        return settings.getNtlmHost();
    }

    /**
     * Assigns the DNS host name of the proxy NTLM host.
     * @param host NTLM host name.
     */
    public void setNtlmHost(String host)
    {
        settings.setNtlmHost(host);
    }

    /**
     * @return DNS NTLM domain name.
     */
    public String getNtlmDomain()
    {
        return settings.getNtlmDomain();
    }

    /**
     * Converts proxy type to Java proxy type enumerator.
     * @param proxyType Proxy type for conversion.
     * @return Java proxy type.
     */
    public static Proxy.Type toProxyType(int proxyType)
    {
        switch(proxyType)
        {
            case TYPE_SOCKS: return Proxy.Type.SOCKS;
            case TYPE_HTTP:
            default: return Proxy.Type.HTTP;
        }
    }

    /**
     * Converts the proxy type to Qnext proxy type enumerator.
     * @param proxyType Proxy type to convert.
     * @return Qnext proxy type.
     */
    public static ProxyEx.Type toProxyExType(int proxyType)
    {
        switch(proxyType)
        {
            case TYPE_SOCKS: return ProxyEx.Type.SOCKS;
            case TYPE_HTTP:
            default: return ProxyEx.Type.HTTP;
        }
    }

    /**
     * Retrieves the proxy built from the settings.  The proxy is created once and cached, thus any
     * changes made after it was created are not applied to the returned proxy.
     * @return A proxy based on configured settings, or null if inactive or on invalid settings.
     */
    public Proxy getProxy()
    {
        try
        {
            if(proxy == null && isProxyActive())
            {
                InetSocketAddress addr = new InetSocketAddress(getHost(), getPort());
                proxy = new Proxy(toProxyType(settings.getProxyType()), addr);
            }
    
            return proxy;
        }
        catch(Throwable e) {}
        
        return null;
    }

    public int getOutgoingPort()
    {
        return settings.getOutgoingPort();
    }

    public void setTcpPort(int tcpPort)
    {
        settings.setTcpPort(tcpPort);
    }

    public int getUpnpMode()
    {
        return ClientContext.isRestricted() ? 0 : settings.getUpnpMode();
    }

    /**
     * @param port The outgoing port, saved as &lt;outgoing&gt; in proxy.xml.
     */
    public void setMonitorPort(int port)
    {
        settings.setOutgoingPort(port);
    }

    public int getTcpPort()
    {
        return settings.getTcpPort();
    }

    public void setUpnpMode(int mode)
    {
        settings.setUpnpMode(mode);
    }

    public int getUdpPort()
    {
        return settings.getUdpPort();
    }

    public boolean isAutoConfig()
    {
        return ClientContext.isRestricted() ? false : settings.isMonitorEnabled();
    }

    public void setUdpPort(int udpPort)
    {
        settings.setUdpPort(udpPort);
    }

    public void setMonitorEnabled(boolean monitorEnabled)
    {
        settings.setMonitorEnabled(monitorEnabled);
    }

    private void configureLocalProxy(ClientContext context)
    {
        settings.setUpnpMode(0);
        settings.setMonitorEnabled(false); // http monitoring disabled

        try
        {
            String address = ClientContext.networkHosts.localHost().getHostAddress();
            int addr = NetworkHosts.ipStringToInts(address)[3];
            int tcp = 5235 + addr;

            settings.setTcpPort(tcp);
            settings.setUdpPort(tcp + 256);

            setEnabled(false);
            autoDetected = true;
        }
        catch(Throwable e) {}
    }

    /**
     * Loads the persisted proxy configuration from "proxy.xml" in the settings directory.
     * @param context Qnext client context.
     */
    public void loadConfig(ClientContext context)
    {
        try
        {
            ProxyConfigReader reader = new ProxyConfigReader();
            autoDetected = reader.load(ClientContext.getSettingsPath() + "proxy.xml");

            if(ClientContext.isLanMode() && !autoDetected)
            {
                configureLocalProxy(context);
                saveConfig(context, null);
            }
        }
        catch(Throwable t) {}
    }

    /**
     * Writes the settings data to "proxy.xml" in the settings directory.
     * @param context Client context used to write the file.
     * @param settings Settings to write, or null for the current settings.
     */
    public void saveConfig(ClientContext context, ProxyConfig settings)
    {
        OutputStreamWriter writer = null;
        try
        {
            if(settings == null)
                settings = this.settings;

            File file = new File(ClientContext.getSettingsPath() + "proxy.xml");
            OutputStream out = new FileOutputStream(file);
            writer = new OutputStreamWriter(out, "utf-8");

            context.writeLine(writer, 0, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            context.writeLine(writer, 0, "");
            context.writeLine(writer, 0, "<qnext>");

            context.writeLine(writer, 1, "<connection>");
            context.writeLine(writer, 2, "<configure>" + isEnabled() + "</configure>");
            context.writeLine(writer, 2, "<upnp>" + settings.getUpnpMode() + "</upnp>");
            context.writeLine(writer, 2, "<static>");
            context.writeLine(writer, 3, "<port>");
            context.writeLine(writer, 4, "<tcp>" + settings.getTcpPort() + "</tcp>");
            context.writeLine(writer, 4, "<udp>" + settings.getUdpPort() + "</udp>");
            context.writeLine(writer, 3, "</port>");
            context.writeLine(writer, 2, "</static>");
            context.writeLine(writer, 2, "<http>");
            context.writeLine(writer, 3, "<monitor>" + settings.isMonitorEnabled() + "</monitor>");
            context.writeLine(writer, 2, "</http>");
            context.writeLine(writer, 2, "<outgoing>" + settings.getOutgoingPort() + "</outgoing>");
            context.writeLine(writer, 1, "</connection>");

            context.writeLine(writer, 0, "");
            context.writeLine(writer, 1, "<mask>");
            context.writeLine(writer, 2, "<local>" + settings.getLocalMask() + "</local>");
            context.writeLine(writer, 2, "<external>" + settings.getExternalMask() + "</external>");
            context.writeLine(writer, 1, "</mask>");

            context.writeLine(writer, 0, "");
            context.writeLine(writer, 1, "<proxy>");
            context.writeLine(writer, 2, "<type>" + settings.getProxyType() + "</type>");
            context.writeLine(writer, 2, "<active>" + settings.isActive() + "</active>");
            context.writeLine(writer, 2, "<host>" + Utility.xmlEncode(settings.getHost()) + "</host>");
            context.writeLine(writer, 2, "<port>" + settings.getPort() + "</port>");
            context.writeLine(writer, 2, "<authenticate>" + settings.isAuthenticate() + "</authenticate>");
            context.writeLine(writer, 2, "<username>" + Utility.xmlEncode(settings.getUsername()) + "</username>");

            context.writeLine(writer, 2, "<password>" + settings.getEncryptedPassword() + "</password>");

            context.writeLine(writer, 2, "<ntlm>");
            context.writeLine(writer, 3, "<host>" + Utility.xmlEncode(settings.getNtlmHost()) + "</host>");
            context.writeLine(writer, 3, "<domain>" + Utility.xmlEncode(settings.getNtlmDomain()) + "</domain>");
            context.writeLine(writer, 2, "</ntlm>");
            context.writeLine(writer, 1, "</proxy>");

            context.writeLine(writer, 0, "</qnext>");
            context.writeLine(writer, 0, "");
        }
        catch(Exception e)
        {}
        finally
        {
            if(writer != null)
            {
                try{writer.close();}
                catch(Exception e){}
            }
        }
    }

    /**
     * Derives the 24-byte client key from the masked local address, the default locale and
     * the user name.  Requires the "getClientKey" permission.
     */
    public byte[] getClientKey() throws Exception
    {
        SecurityManager security = System.getSecurityManager();
        security.checkPermission(new QnextPermission("getClientKey"));

        String localAddr = ClientContext.networkHosts.localHost().getHostAddress();
        String mask = getInstance().getLocalMask();

        int[] addrInt = NetworkHosts.ipStringToInts(localAddr);
        int[] maskInt = NetworkHosts.ipStringToInts(mask);

        String maskedAddr = "";
        for(int i = 0; i < addrInt.length ; ++i)
        {
            maskedAddr += Integer.toString(addrInt[i] & maskInt[i]);
            if(i < addrInt.length - 1)
                maskedAddr += ".";
        }

        String str = new StringBuffer(maskedAddr)
                              .append(":")
                              .append(Locale.getDefault().toString()).append(":")
                              .toString();
        String str2 = "anon";
        try
        {
            str2 = System.getProperty("user.name");
        }
        catch(Exception e)
        {
        }
        str += str2;

        while(str.length() < 24)
        {
            str += str;
        }

        byte abyte0[] = str.getBytes("utf-8");
        byte abyte1[] = new byte[24];
        System.arraycopy(abyte0, 0, abyte1, 0, 24);
        return abyte1;
    }
}

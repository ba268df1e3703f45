/*
 * Holds the settings for one outgoing XMPP connection: a properties connection, the target host, a
 * timeout, a security mode, and retry, enabled and compression flags. The first constructor looks
 * up the connection's host name and builds a new secure or plain copy of the connection aimed at
 * the looked-up host. The second asks a factory for its "Main" connection and maps the provider's
 * security mode onto this class. The security mode starts as TLS and each constructor may
 * overwrite it, so read it only after construction.
 */
package com.zalrelix.eim.service.xmpp.chat;

import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.comm.IPropertiesConnectionSecure;
import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.comm.PropertiesConnectionSecure;
import com.zalrelix.eim.AbstractConnectionFactory;
import com.zalrelix.eim.service.xmpp.EIMXmppPropertiesConnection;
import com.zalrelix.eim.service.xmpp.XmppConnectionProvider;
import com.zalrelix.eim.service.xmpp.chat.util.ServerLookup;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;

public class OutgoingPacket implements Cloneable {
  /**
   * A closed set of four shared instances, compared by identity; the private constructor stops any
   * others being made.
   */
  public static class SecurityMode {
    public static final SecurityMode REQUIRED = new SecurityMode("required");
    public static final SecurityMode TLS = new SecurityMode("tls");
    public static final SecurityMode DISABLED = new SecurityMode("disabled");
    public static final SecurityMode SSL = new SecurityMode("ssl");

    private String label;

    private SecurityMode(final String label) {
      this.label = label;
    }

    public String getLabel() {
      return label;
    }
  }

  private String host;

  private final IPropertiesConnection connection;
  private final long timeoutMs;

  private boolean retrying = false;
  private boolean enabled = true;
  /**
   * The field starts from the debug flag, but both constructors set it back to false, so a new
   * packet is uncompressed until setCompressed is called.
   */
  private boolean compressed = AbstractXmppConnection.debugEnabled;
  private SecurityMode securityMode = SecurityMode.TLS;

  private XmppConnectionProvider service;

  /**
   * Builds a copy aimed at the given host. In the secure case it also changes the caller's
   * connection object to use that host name. A plain connection forces DISABLED, which replaces a
   * REQUIRED mode set just before this call.
   */
  private IPropertiesConnection createConnection(final String host, final EIMXmppPropertiesConnection connection) {
    final PropertiesConnection created;
    if (connection.isSecure()) {
      if (!host.equals(connection.getHostName())) {
        connection.setHostName(host);
      }
      created =
          new PropertiesConnectionSecure(host, connection.getPort(), connection.getTimeOutMs(),
              connection.getProxy(), connection.getSLLContext());
    } else {
      securityMode = SecurityMode.DISABLED;
      created =
          new PropertiesConnection(host, connection.getPort(), connection.getTimeOutMs(),
              connection.getProxy());
    }

    return created;
  }

  /**
   * Same as the overload above, but security is judged by whether the connection is a
   * PropertiesConnectionSecure, and the passed object is left unchanged.
   */
  private IPropertiesConnection createConnection(final String host,
      final IPropertiesConnection connection) {
    final PropertiesConnection created;
    if (connection instanceof PropertiesConnectionSecure) {
      PropertiesConnectionSecure secure = (PropertiesConnectionSecure) connection;
      created =
          new PropertiesConnectionSecure(host, connection.getPort(), connection.getTimeOutMs(),
              connection.getProxy(), secure.getSLLContext());
    } else {
      securityMode = SecurityMode.DISABLED;
      created =
          new PropertiesConnection(host, connection.getPort(), connection.getTimeOutMs(),
              connection.getProxy());
    }

    return created;
  }

  public OutgoingPacket(final IPropertiesConnection connection, final String host,
      final long timeoutMs) {
    // A missing host name fails fast, before any server lookup is made.
    final String hostName = connection.getHostName();
    if (null == hostName)
      throw new IllegalArgumentException("No host in connection properties " + connection);

    // The copied connection targets the lookup's host, not the host argument. The argument only
    // fills the stored host field.
    final ServerLookup.Result lookup = ServerLookup.lookup(hostName);

    // Example: host null with connection host "a" stores "a"; host "b" stores "b" whatever the
    // connection says.
    this.host = (host != null ? host : hostName);
    this.timeoutMs = timeoutMs;

    if (connection instanceof EIMXmppPropertiesConnection) {
      if (((EIMXmppPropertiesConnection) connection).isSecureRequired()) {
        securityMode = SecurityMode.REQUIRED;
      }

      this.connection = createConnection(lookup.getHost(), (EIMXmppPropertiesConnection) connection);
    } else {
      this.connection = createConnection(lookup.getHost(), connection);
    }

    // This runs after the connection is built, so an SSL-protocol context replaces both REQUIRED
    // and TLS.
    if (isSsl()) {
      securityMode = SecurityMode.SSL;
    }

    this.retrying = false;
    this.compressed = false;
  }

  public OutgoingPacket(final AbstractConnectionFactory factory, final String host,
      final long timeoutMs) throws IOException, NoSuchAlgorithmException, KeyManagementException,
      KeyStoreException, CertificateException, InvalidAlgorithmParameterException {
    // The factory's connection is used as it is, with no server lookup. Any failure from the
    // factory propagates to the caller.
    this.connection = factory.createConnection("Main");

    final String hostName = connection.getHostName();
    if (null == hostName)
      throw new IllegalArgumentException("No host in connection properties " + connection);

    // Other factories, and any provider mode not matched below, leave the default TLS mode in
    // place.
    if (factory instanceof XmppConnectionProvider) {
      // Map the provider's configured mode onto this packet's security mode
      final XmppConnectionProvider.SecurityMode providerMode =
          ((XmppConnectionProvider) factory).getSecurityMode();
      switch (providerMode) {
        case DISABLED:
          this.securityMode = SecurityMode.DISABLED;
          break;
        case TLS:
          this.securityMode = SecurityMode.TLS;
          break;
        case SSL:
          this.securityMode = SecurityMode.SSL;
          break;
        case TLS_REQUIRE:
          this.securityMode = SecurityMode.REQUIRED;
          break;
        default:
          break;
      }
    }

    this.host = (host != null ? host : hostName);
    this.timeoutMs = timeoutMs;

    this.retrying = false;
    this.compressed = false;
  }

  public IPropertiesConnection getConnection() {
    return connection;
  }

  public long getTimeoutMs() {
    return timeoutMs;
  }

  public String getHost() {
    return host;
  }

  public void setHost(final String host) {
    this.host = host;
  }

  /**
   * True only for a secure connection whose context is non-null and whose protocol name starts
   * with "SSL". For example, "SSLv3" gives true and "TLSv1.2" gives false.
   */
  public boolean isSsl() {
    boolean isSsl = false;

    if (connection instanceof IPropertiesConnectionSecure) {
      final SSLContext sslContext = ((IPropertiesConnectionSecure) connection).getSLLContext();
      if (sslContext != null) {
        isSsl = sslContext.getProtocol().startsWith("SSL");
      }
    }

    return isSsl;
  }

  public String getHostName() {
    return connection.getHostName();
  }

  public int getPort() {
    return connection.getPort();
  }

  public SecurityMode getSecurityMode() {
    return securityMode;
  }

  public boolean isRetrying() {
    return retrying;
  }

  public void setRetrying(final boolean retrying) {
    this.retrying = retrying;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(final boolean enabled) {
    this.enabled = enabled;
  }

  public boolean isCompressed() {
    return compressed;
  }

  public void setCompressed(final boolean compressed) {
    this.compressed = compressed;
  }

  /**
   * Returns a constant, so stream management is never reported for this packet.
   */
  public boolean isStreamManaged() {
    return false;
  }

}

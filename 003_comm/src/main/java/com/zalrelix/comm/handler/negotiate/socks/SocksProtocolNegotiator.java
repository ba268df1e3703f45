/*
 * Drives a SOCKS client handshake as a state machine over byte buffers: startNegotiation returns
 * the first request, and each negotiate call parses one proxy reply from an InputStream and
 * returns the next request to send, or null when nothing more is to be sent. The state field
 * records which reply is expected, moving from eProtoVersionRequested through an optional
 * eAuthenticateRequested to eWriteConnectRequested and then eNegotiateOk. startNegotiation has to
 * come first because it sets the destination and the first state. Protocol errors are thrown as
 * SocketException, or as UnknownHostException for an unresolved destination.
 */
package com.zalrelix.comm.handler.negotiate.socks;

import com.zalrelix.comm.IPropertiesConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Inet6Address;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Negotiates a connection through a SOCKS proxy.
 * <p/>
 * Processes called:
 * <ol>
 * <li> negotiate a proxy protocol version with proxy.
 * <li> authenticate if needed.
 * <li> issue a connect request with proxy
 * </ol>
 */
public class SocksProtocolNegotiator {
    /**
     * METHOD_REJECTED, METHOD_NO_AUTH and METHOD_USERNAME_PASSWORD are return codes of
     * writeAuthRequest; only METHOD_USERNAME_PASSWORD is also sent to and matched against the
     * proxy, so METHOD_REJECTED's 0 is not the reply byte 0 for no authentication.
     */
    private static int METHOD_REJECTED = 0;
    private static int METHOD_NO_AUTH = 1;
    private int METHOD_USERNAME_PASSWORD = 2;
    /**
     * When true, startNegotiation and negotiate take the SOCKS4 request and reply path instead of
     * the SOCKS5 state machine.
     */
    private boolean usePasswordAuth = false;
    private SocksNegotiationState state;
    private final IPropertiesConnection connection;
    private InetSocketAddress destination;

    private static final int SOCKS4_VERSION = 4;
    private static final int SOCKS5_VERSION = 5;
    private static final int SOCKS_RESERVED = 0x00;
    private static final int CMD_CONNECT_SOCKS4 = 0x01;
    private static final int METHOD_GSSAPI = 0x02;
    /**
     * It is compared after a cast to byte, so -1 matches a reply byte of 0xFF.
     */
    private static final int METHOD_NO_ACCEPTABLE = -1;
    private static final int CMD_CONNECT = 0x01;
    private static final int CMD_BIND = 0x02;
    private static final int CMD_UDP_ASSOCIATE = 0x03;
    private static final int ADDR_TYPE_IPV4 = 0x01;
    private static final int ADDR_TYPE_DOMAIN = 0x03;
    private static final int ADDR_TYPE_IPV6 = 0x04;
    private static final int REPLY_SUCCEEDED = 0;
    private static final int REPLY_GENERAL_FAILURE = 1;
    private static final int REPLY_NOT_ALLOWED = 2;
    private static final int REPLY_NETWORK_UNREACHABLE = 3;
    private static final int REPLY_HOST_UNREACHABLE = 4;
    private static final int REPLY_CONNECTION_REFUSED = 5;
    private static final int REPLY_TTL_EXPIRED = 6;
    private static final int REPLY_COMMAND_UNSUPPORTED = 7;
    private static final int REPLY_ADDRESS_UNSUPPORTED = 8;

    public SocksProtocolNegotiator(IPropertiesConnection connection) {
        this.connection = connection;
        this.state = SocksNegotiationState.eUnknown;
    }

    public ByteArrayOutputStream startNegotiation() throws IOException {
        // InetSocketAddress tries to resolve the host name here; when that fails the address stays
        // unresolved and the SOCKS5 connect request sends the name instead of an IP address.
        if (null == destination)
            destination = new InetSocketAddress(connection.getHostName(), connection.getPort());
        if (usePasswordAuth)
            return buildSocks4Request();
        return buildSocks5Greeting();
    }

    public ByteArrayOutputStream negotiate(InputStream in) throws IOException {
        if (usePasswordAuth)
            return readSocks4Reply(in);
        return processState(in);
    }

    /**
     * Needs exactly 8 bytes with a version byte of 0 or 4; status 90 sets eNegotiateOk and returns
     * null, meaning nothing more to send, while every other status throws.
     */
    private ByteArrayOutputStream readSocks4Reply(InputStream in) throws IOException {
        byte[] data = new byte[8];
        int n = readFully(in, data);
        if (n != 8)
            throw new SocketException("Reply from SOCKS server has bad length: " + n);
        if (data[0] != 0 && data[0] != SOCKS4_VERSION)
            throw new SocketException("Reply from SOCKS server has bad version");
        SocketException ex = null;
        switch (data[1]) {
            case 90: //SOCKS_REQUEST_GRANTED:
                state = SocksNegotiationState.eNegotiateOk;
                break;
            case 91: //SOCKS_REQUEST_REJECTED:
                ex = new SocketException("SOCKS request rejected");
                break;
            case 92: //SOCKS_REQUEST_REJECTED_NO_IDENTD:
                ex = new SocketException("SOCKS server couldn't reach destination");
                break;
            case 93: //SOCKS_REQUEST_REJECTED_DIFF_IDENTD:
                ex = new SocketException("SOCKS authentication failed");
                break;
            default:
                ex = new SocketException("Reply from SOCKS server contains bad status");
                break;
        }
        if (ex != null) {
            throw ex;
        }
        return null;
    }

    private String getUsername() {
        PasswordAuthentication auth = connection.getProxy().getAuth();
        String name = null;
        if (null != auth) {
            name = auth.getUserName();
        }
        return name;
    }

    /**
     * Builds version 4, CONNECT, the big-endian port, the four address bytes of the resolved
     * destination, the user name in ISO-8859-1 and a closing zero byte; port 8080, for example, is
     * written as 0x1F, 0x90.
     */
    private ByteArrayOutputStream buildSocks4Request() throws IOException {
        String userName = getUsername();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(SOCKS4_VERSION);
        out.write(CMD_CONNECT_SOCKS4);
        out.write((destination.getPort() >> 8) & 0xff);
        out.write((destination.getPort() >> 0) & 0xff);
        out.write(destination.getAddress().getAddress());
        try {
            out.write(userName.getBytes("ISO-8859-1"));
        } catch (UnsupportedEncodingException e) {
            assert false;
        }
        out.write(0);
        out.flush();
        state = SocksNegotiationState.eProtoVersionRequested;
        return out;
    }

    /**
     * Offers two methods, no authentication (0) and METHOD_USERNAME_PASSWORD (2), so the greeting
     * is the bytes 5, 2, 0, 2.
     */
    private ByteArrayOutputStream buildSocks5Greeting() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(SOCKS5_VERSION);
        out.write(2);
        out.write(0);
        out.write(METHOD_USERNAME_PASSWORD);
        state = SocksNegotiationState.eProtoVersionRequested;
        return out;
    }

    /**
     * Reads the two-byte method choice: no authentication returns the connect request at once,
     * username/password returns the auth request and waits in eAuthenticateRequested, and any
     * other method throws.
     */
    private ByteArrayOutputStream readMethodReply(InputStream in) throws IOException {
        ByteArrayOutputStream buf = null;
        byte[] data = new byte[2];
        int n = readFully(in, data);
        if (n != 2 || data[0] != SOCKS5_VERSION) {
            if (destination.isUnresolved())
                throw new UnknownHostException(destination.toString());
        }
        // Don't throw an exception on unknown version numbers, just try to negotiate
        if (data[1] == (byte) METHOD_NO_ACCEPTABLE) {
            throw new SocketException("SOCKS : No acceptable methods");
        } else {
            buf = new ByteArrayOutputStream();
            int result = writeAuthRequest(data[1], buf);
            if (result == METHOD_REJECTED) {
                throw new SocketException("SOCKS : authentication failed");
            } else if (result == METHOD_NO_AUTH) {
                buf = buildConnectRequest();
            } else {
                state = SocksNegotiationState.eAuthenticateRequested;
            }
        }
        return buf;
    }

    private ByteArrayOutputStream readAuthReply(InputStream in) throws IOException {
        ByteArrayOutputStream buf = null;
        byte[] data = new byte[2];
        int n = readFully(in, data);
        // The second byte is the status; a short read or any status but 0 throws before the
        // connect request is built.
        if (n != 2 || data[1] != 0) {
            throw new SocketException("Authentication fails");
        }
        buf = buildConnectRequest();
        return buf;
    }

    private ByteArrayOutputStream processState(InputStream in) throws IOException {
        ByteArrayOutputStream buf = null;
        // eUnknown and eNegotiateOk fall to the default and throw, so a call before
        // startNegotiation or after success fails.
        switch (state) {
            case eProtoVersionRequested:
                buf = readMethodReply(in);
                break;
            case eAuthenticateRequested:
                buf = readAuthReply(in);
                break;
            case eWriteConnectRequested:
                readConnectReply(in);
                buf = null;
                state = SocksNegotiationState.eNegotiateOk;
                break;
            default:
                throw new SocketException("Unknown proxy State");
        }
        return buf;
    }

    public SocksNegotiationState getState() {
        return state;
    }

    /**
     * Writes nothing for method 0. For METHOD_USERNAME_PASSWORD it writes version 1, the user name
     * length and bytes, then the password length and bytes, with 0 for a missing or empty part; a
     * password is sent only with a non-empty user name. Example: user "ab" with password "xyz"
     * gives 1, 2, 'a', 'b', 3, 'x', 'y', 'z'.
     */
    private int writeAuthRequest(byte method, OutputStream buf) throws IOException {
        if (method == 0) {
            // no authentication required
            return METHOD_NO_AUTH;
        } else if (method == (byte) METHOD_USERNAME_PASSWORD) {
            PasswordAuthentication auth = connection.getProxy().getAuth();
            final String username = null != auth ? auth.getUserName() : null;
            final char[] password = null != auth ? auth.getPassword() : null;

            buf.write(1);
            if (null != username && username.length() > 0) {
                byte[] userName = username.getBytes("ISO-8859-1");
                buf.write(userName.length);
                try {
                    buf.write(userName);
                } catch (UnsupportedEncodingException e) {
                    assert (false);
                }
            } else {
                buf.write(0);
            }
            if (null != username && username.length() > 0 && password != null && password.length > 0) {
                byte[] passwordBytes = (new String(password)).getBytes("ISO-8859-1");
                buf.write(passwordBytes.length);
                try {
                    buf.write(passwordBytes);
                } catch (UnsupportedEncodingException e) {
                    assert (false);
                }
            } else {
                buf.write(0);
            }
            buf.flush();
            return METHOD_USERNAME_PASSWORD;
        }
        return METHOD_REJECTED;
    }

    /**
     * Reads the 4-byte header of version, reply code, reserved byte and address type; on success
     * the bound address and port that follow are consumed, the address being 4 bytes for IPv4, a
     * length byte plus name for a domain, or 16 bytes for IPv6.
     */
    private boolean readConnectReply(InputStream in) throws IOException {
        byte[] data = new byte[4];
        int n = readFully(in, data);
        if (n != 4) {
            throw new SocketException("Reply from SOCKS server has bad length");
        }
        SocketException ex = null;
        switch (data[1]) {
            case REPLY_SUCCEEDED:
                switch (data[3]) {
                    case ADDR_TYPE_IPV4:
                        byte[] addr = new byte[4];
                        n = readFully(in, addr);
                        if (n != 4) {
                            throw new SocketException("Reply from SOCKS server badly formatted");
                        }
                        byte[] port = new byte[2];
                        n = readFully(in, port);
                        if (n != 2) {
                            throw new SocketException("Reply from SOCKS server badly formatted");
                        }
                        // Example: port bytes 0x1F, 0x90 give (31 << 8) + 144 = 8080; masking with
                        // 0xff stops sign extension of bytes above 127.
                        int boundPortIpv4 = ((port[0] & 0xff) << 8) + (port[1] & 0xff);
                        break;
                    case ADDR_TYPE_DOMAIN:
                        int len = in.read() & 0xff;
                        byte[] host = new byte[len];
                        n = readFully(in, host);
                        if (n != len) {
                            throw new SocketException("Reply from SOCKS server badly formatted");
                        }
                        byte[] portv = new byte[2];
                        n = readFully(in, portv);
                        if (n != 2) {
                            throw new SocketException("Reply from SOCKS server badly formatted");
                        }
                        int boundPortDomain = ((portv[0] & 0xff) << 8) + (portv[1] & 0xff);
                        break;
                    case ADDR_TYPE_IPV6:
                        len = 16;
                        byte[] addr6 = new byte[len];
                        n = readFully(in, addr6);
                        if (n != len) {
                            throw new SocketException("Reply from SOCKS server badly formatted");
                        }
                        byte[] portc = new byte[2];
                        n = readFully(in, portc);
                        if (n != 2) {
                            throw new SocketException("Reply from SOCKS server badly formatted");
                        }
                        int boundPortIpv6 = ((portc[0] & 0xff) << 8) + (portc[1] & 0xff);
                        break;
                    default:
                        ex = new SocketException("Reply from SOCKS server contains wrong code");
                        break;
                }
                break;
            // Each failure code maps to a SocketException with its own message, thrown after the
            // switch.
            case REPLY_GENERAL_FAILURE:
                ex = new SocketException("SOCKS server general failure");
                break;
            case REPLY_NOT_ALLOWED:
                ex = new SocketException("SOCKS: Connection not allowed by ruleset");
                break;
            case REPLY_NETWORK_UNREACHABLE:
                ex = new SocketException("SOCKS: Network unreachable");
                break;
            case REPLY_HOST_UNREACHABLE:
                ex = new SocketException("SOCKS: Host unreachable");
                break;
            case REPLY_CONNECTION_REFUSED:
                ex = new SocketException("SOCKS: Connection refused");
                break;
            case REPLY_TTL_EXPIRED:
                ex = new SocketException("SOCKS: TTL expired");
                break;
            case REPLY_COMMAND_UNSUPPORTED:
                ex = new SocketException("SOCKS: Command not supported");
                break;
            case REPLY_ADDRESS_UNSUPPORTED:
                ex = new SocketException("SOCKS: address type not supported");
                break;
        }
        if (ex != null) {
            throw ex;
        }
        return true;
    }

    /**
     * Builds version 5, CONNECT and a reserved 0, then the destination as a domain name, an IPv6
     * address or an IPv4 address, then the big-endian port. Example: unresolved host "ab" on port
     * 443 gives 5, 1, 0, 3, 2, 'a', 'b', 1, 187.
     */
    private ByteArrayOutputStream buildConnectRequest() throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        buf.write(SOCKS5_VERSION);
        buf.write(CMD_CONNECT);
        buf.write(SOCKS_RESERVED);
        if (destination.isUnresolved()) {
            buf.write(ADDR_TYPE_DOMAIN);
            buf.write(destination.getHostName().length());
            try {
                buf.write(destination.getHostName().getBytes("ISO-8859-1"));
            } catch (UnsupportedEncodingException e) {
                assert false;
            }
            buf.write((destination.getPort() >> 8) & 0xff);
            buf.write((destination.getPort() >> 0) & 0xff);
        } else if (destination.getAddress() instanceof Inet6Address) {
            buf.write(ADDR_TYPE_IPV6);
            buf.write(destination.getAddress().getAddress());
            buf.write((destination.getPort() >> 8) & 0xff);
            buf.write((destination.getPort() >> 0) & 0xff);
        } else {
            buf.write(ADDR_TYPE_IPV4);
            buf.write(destination.getAddress().getAddress());
            buf.write((destination.getPort() >> 8) & 0xff);
            buf.write((destination.getPort() >> 0) & 0xff);
        }
        buf.flush();
        state = SocksNegotiationState.eWriteConnectRequested;
        return buf;
    }

    /**
     * Returns how many bytes were read, which is fewer than data.length when the stream ends or
     * the read calls run out; callers compare it with the expected count and throw. Example: 8
     * bytes arriving as 3, 3 and 2 take three calls.
     */
    private int readFully(InputStream in, byte[] data) throws IOException {
        int total = data.length;
        int count = 0;
        int i = 0;
        // at most 13 read attempts
        while (count < total && i < 13) {
            int r = in.read(data, count, total - count);
            if (r < 0)
                break;
            count += r;
            i++;
        }
        return count;
    }

    /**
     * Names the reply expected next; eUnknown means not yet started and eNegotiateOk means the
     * handshake succeeded.
     */
    public enum SocksNegotiationState {
        eUnknown,
        eProtoVersionRequested,
        eAuthenticateRequested,
        eWriteConnectRequested,
        eNegotiateOk
    }
}

/*
 * Immutable record of a successful authentication response: the screen name wrapped in ScreenName,
 * the server and port to connect to, the cookie, and the registration email and status. The public
 * constructor copies these values from an AuthResponse, and the package-private one takes them
 * directly.
 */
package com.zalrelix.eim.service.loginresult;

import com.zalrelix.eim.service.oscarimpl.protocol.ScreenName;
import com.zalrelix.eim.service.oscar.protocol.ByteValue;
import com.zalrelix.eim.service.oscar.protocol.cmd.auth.AuthResponse;

public final class LoginSuccessInfo {
    private final ScreenName screenName;
    private final String server;
    private final int port;
    private final ByteValue cookie;
    private final String regEmail;
    private final int regStatus;

    public LoginSuccessInfo(AuthResponse success) {
        // The raw screen name from the response is wrapped in a new ScreenName here, so
        // getScreenName returns that wrapper rather than the raw value.
        this(new ScreenName(success.getScreenName()),
                success.getServer(),
                success.getPort(),
                success.getCookie(),
                success.getRegEmail(),
                success.getRegStatus());
    }

    LoginSuccessInfo(ScreenName screenName,
                     String server,
                     int port,
                     ByteValue cookie,
                     String regEmail,
                     int regStatus) {
        this.screenName = screenName;
        this.server = server;
        this.port = port;
        // The cookie reference is stored as given, so getCookie returns the same object that was
        // passed in.
        this.cookie = cookie;
        this.regEmail = regEmail;
        this.regStatus = regStatus;
    }

    public ScreenName getScreenName() {
        return screenName;
    }

    public String getServer() {
        return server;
    }

    public int getPort() {
        return port;
    }

    public ByteValue getCookie() {
        return cookie;
    }

    public String getRegEmail() {
        return regEmail;
    }

    public int getRegStatus() {
        return regStatus;
    }

    @Override
    public String toString() {
        // The cookie is printed through its own toString.
        return "LoginSuccessInfo{" +
                "screenname=" + screenName +
                ", server='" + server + '\'' +
                ", port=" + port +
                ", cookie=" + cookie +
                ", regEmail='" + regEmail + '\'' +
                ", regStatus=" + regStatus +
                '}';
    }
}

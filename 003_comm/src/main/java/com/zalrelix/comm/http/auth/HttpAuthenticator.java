/*
 * Drives an HTTP proxy authentication handshake one challenge at a time. It keeps the chosen
 * scheme, the latest authorization value and a state that moves forward on each call. A caller
 * passes each challenge header to handleChallenge, then reads getAuthorization and checks
 * needsReconnect, needsContinue or isFinished to decide what to send next. Basic and digest go
 * Init, Reconnect, Finish, while NTLM goes Init, Reconnect, Continue and needs a host and a
 * domain. A challenge arriving in the last state of either path throws ProxyHandshakeException.
 */
package com.zalrelix.comm.http.auth;

import com.zalrelix.comm.handler.ProxyFailureException;
import com.zalrelix.comm.handler.negotiate.ProxyHandshakeException;

import java.io.UnsupportedEncodingException;
import java.net.PasswordAuthentication;

public class HttpAuthenticator {

    /**
     * Created on the first challenge and reused by the second NTLM round; null until then.
     */
    private AuthScheme scheme = null;
    /**
     * Value produced by the scheme's authenticate call; it stays null until a challenge has been
     * handled.
     */
    private String authorization = null;
    private final PasswordAuthentication credentials;
    private final String host;
    private final String domain;
    /**
     * Starts at Init and only moves forward, along the path chosen by the scheme named in each
     * challenge.
     */
    private AuthState state;

    public HttpAuthenticator(String domain,
                             String host,
                             PasswordAuthentication credentials) {
        this.domain = domain;
        this.host = host;
        this.credentials = credentials;
        state = AuthState.Init;
    }

    /**
     * Maps a scheme name, compared case-insensitively, to a scheme object built from the full
     * challenge header; any other name throws ProxyHandshakeException.
     */
    private static AuthScheme createScheme(String schemeName,
                                           String header,
                                           PasswordAuthentication credentials) throws ProxyHandshakeException {
        if (schemeName.equalsIgnoreCase("basic")) {
            return new BasicScheme(header, credentials);
        } else if (schemeName.equalsIgnoreCase("digest")) {
            return new DigestScheme(header, credentials);
        } else if (schemeName.equalsIgnoreCase("ntlm")) {
            return new NtlmScheme(header, credentials);
        } else {
            throw new ProxyHandshakeException("Unsupported Authentications scheme=" + schemeName);
        }

    }

    /**
     * Basic and digest step. The first challenge builds the scheme and an authorization from the
     * url and host name. A second challenge marks the exchange Finish, and a third throws.
     */
    private void advance(String schemeName,
                         String header,
                         String hostName,
                         String url) throws ProxyHandshakeException, HttpAuthenticationException, UnsupportedEncodingException {
        if (state == AuthState.Init) {
            // An authorization already present while the state is still Init means this path did
            // not set it, so the handshake is refused.
            if (null != this.authorization) {
                throw new ProxyHandshakeException("Unable to authenticate");
            }
            scheme = createScheme(schemeName, header, credentials);
            authorization = scheme.authenticate(url, hostName);
            state = AuthState.Reconnect;
            return;
        }
        // A repeated challenge after credentials were sent is accepted once, provided an
        // authorization was produced.
        if (state == AuthState.Reconnect) {
            if (null == authorization) {
                throw new ProxyHandshakeException("Unable to authenticate");
            }
            state = AuthState.Finish;
            return;
        }
        if (state == AuthState.Finish) {
            throw new ProxyHandshakeException("Unable to authenticate");
        }
    }

    /**
     * The scheme name is read from the header itself, so each call may name a different scheme.
     * Names other than basic, digest and ntlm end in ProxyFailureException rather than the
     * ProxyHandshakeException thrown by createScheme.
     */
    public void handleChallenge(String header, String hostName, String url) throws ProxyHandshakeException, HttpAuthenticationException, UnsupportedEncodingException, ProxyFailureException {
        String schemeName = AuthChallengeParser.extractScheme(header);
        if (schemeName.equalsIgnoreCase("basic")) {
            advance(schemeName, header, hostName, url);
        } else if (schemeName.equalsIgnoreCase("digest")) {
            advance(schemeName, header, hostName, url);
        } else if (schemeName.equalsIgnoreCase("ntlm")) {
            // NTLM authenticates with the host and domain given at construction, not with the url
            // and hostName arguments, so both must be set.
            if (host == null) {
                throw new ProxyHandshakeException("Ntlm Host is null");
            }
            if (domain == null) {
                throw new ProxyHandshakeException("Ntlm Domain is null");
            }
            // First NTLM round: builds the scheme from the initial challenge and its first
            // authorization, then waits for the next challenge.
            if (state == AuthState.Init) {
                if (null != scheme) {
                    throw new IllegalStateException("Invalid Auth State");
                }
                scheme = createScheme(schemeName, header, credentials);
                authorization = scheme.authenticate(host, domain);
                state = AuthState.Reconnect;
                return;
            }
            // Second NTLM round: the scheme takes in the new challenge header before producing the
            // next authorization, and the state becomes Continue.
            if (state == AuthState.Reconnect) {
                scheme.processChallenge(header);
                authorization = scheme.authenticate(host, domain);
                state = AuthState.Continue;
                return;
            }
            // A third NTLM challenge means the exchange did not succeed.
            if (state == AuthState.Continue) {
                throw new ProxyHandshakeException("Unable to authenticate!");
            }

        } else {
            throw new ProxyFailureException("Unsuported http authentication method");
        }

    }

    public final String getAuthorization() {
        return authorization;
    }

    /**
     * True after the first challenge of any scheme, telling the caller to resend with
     * getAuthorization.
     */
    public boolean needsReconnect() {
        return state == AuthState.Reconnect;
    }

    public boolean isFinished() {
        return state == AuthState.Finish;
    }

    public boolean needsContinue() {
        return state == AuthState.Continue;
    }

    enum AuthState {
        Init, Reconnect, Continue, Finish
    }
}

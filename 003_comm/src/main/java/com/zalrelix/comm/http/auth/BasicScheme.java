/*
 * Builds the Authorization value for the Basic scheme from credentials fixed at construction. The
 * realm is read from the challenge at construction and again on each further Basic challenge.
 * Answering needs no state from earlier calls, so each call to authenticate gives the same result
 * for the same credentials.
 */
package com.zalrelix.comm.http.auth;

import java.io.UnsupportedEncodingException;
import java.net.PasswordAuthentication;
import java.util.Base64;

/**
 * The Basic scheme: user and password in base64.
 */
public class BasicScheme implements AuthScheme {
    private final PasswordAuthentication credentials;
    private String realm;

    public BasicScheme(String challenge, PasswordAuthentication credentials) {
        this.credentials = credentials;
        // The challenge is not checked for its scheme here; only processChallenge rejects a
        // challenge of another scheme.
        this.realm = AuthChallengeParser.extractParams(challenge).get("realm");
    }

    public String getSchemeName() {
        return "basic";
    }

    public void processChallenge(String challenge) throws HttpAuthenticationException {
        if (!"basic".equals(AuthChallengeParser.extractScheme(challenge))) {
            throw new HttpAuthenticationException("Not a Basic challenge: " + challenge);
        }
        realm = AuthChallengeParser.extractParams(challenge).get("realm");
    }

    public String authenticate(String method, String uri) throws HttpAuthenticationException, UnsupportedEncodingException {
        // Missing credentials do not stop construction; they fail only when an answer is asked
        // for.
        if (null == credentials) {
            throw new HttpAuthenticationException("No credentials for Basic authentication");
        }
        // For example, user "user1" with password "secret" gives "user1:secret". Its ISO-8859-1
        // bytes are base64-encoded, and characters outside that charset become '?' through
        // getBytes.
        String pair = credentials.getUserName() + ':' + new String(credentials.getPassword());
        return "Basic " + Base64.getEncoder().encodeToString(pair.getBytes("ISO-8859-1"));
    }
}

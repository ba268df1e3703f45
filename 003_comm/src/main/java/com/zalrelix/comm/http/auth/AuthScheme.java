package com.zalrelix.comm.http.auth;

import java.io.UnsupportedEncodingException;

/**
 * Answers the challenge of an HTTP log-on scheme.
 */
public interface AuthScheme {
    /**
     * @return the scheme name
     */
    String getSchemeName();

    /**
     * Takes a further challenge of the same scheme.
     */
    void processChallenge(String challenge) throws HttpAuthenticationException;

    /**
     * @return the value of the Authorization header; the two arguments are the method and the
     * URI for Basic and Digest, the host and the domain for NTLM
     */
    String authenticate(String first, String second) throws HttpAuthenticationException, UnsupportedEncodingException;
}

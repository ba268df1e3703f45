/*
 * Computes the Digest Authorization value from the parameters of the latest challenge and
 * credentials fixed at construction. The constructor keeps the challenge parameters unchecked.
 * processChallenge checks the scheme, realm and nonce before replacing them and restarts the nonce
 * count. authenticate then hashes the user, realm, password, nonce, method and URI with MD5. It
 * raises nonceCount on each answer, so successive answers to one nonce carry rising nc values.
 */
package com.zalrelix.comm.http.auth;

import java.io.UnsupportedEncodingException;
import java.net.PasswordAuthentication;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Map;

/**
 * The Digest scheme (RFC 2617): an MD5 digest of the credentials, the challenge's nonce, the
 * method and the URI.
 */
public class DigestScheme implements AuthScheme {
    private final PasswordAuthentication credentials;
    private Map<String, String> params;
    /**
     * The number of answers given for the current nonce; processChallenge sets it back to zero.
     */
    private int nonceCount = 0;

    /**
     * A challenge without realm or nonce fails when answered.
     */
    public DigestScheme(String challenge, PasswordAuthentication credentials) {
        this.credentials = credentials;
        this.params = AuthChallengeParser.extractParams(challenge);
    }

    public String getSchemeName() {
        return "digest";
    }

    public void processChallenge(String challenge) throws HttpAuthenticationException {
        if (!"digest".equals(AuthChallengeParser.extractScheme(challenge))) {
            throw new HttpAuthenticationException("Not a Digest challenge: " + challenge);
        }
        Map<String, String> p = AuthChallengeParser.extractParams(challenge);
        // Checks the new parameters first, so a bad challenge leaves the earlier parameters and
        // count in place.
        if (null == p.get("realm") || null == p.get("nonce")) {
            throw new HttpAuthenticationException("Digest challenge without realm or nonce: " + challenge);
        }
        params = p;
        nonceCount = 0;
    }

    public String authenticate(String method, String uri) throws HttpAuthenticationException, UnsupportedEncodingException {
        if (null == credentials) {
            throw new HttpAuthenticationException("No credentials for Digest authentication");
        }
        String realm = params.get("realm");
        String nonce = params.get("nonce");
        // Repeats the check because the constructor stores challenge parameters without it.
        if (null == realm || null == nonce) {
            throw new HttpAuthenticationException("Digest challenge without realm or nonce");
        }
        String opaque = params.get("opaque");
        String algorithm = params.get("algorithm");
        String qop = params.get("qop");
        boolean useQop = false;
        // The qop parameter may list several options separated by commas, such as "auth,auth-int".
        // Only auth is answered, and a list without it fails instead of falling back to the answer
        // without qop.
        if (null != qop) {
            for (String q : qop.split(",")) {
                if (q.trim().equalsIgnoreCase("auth")) {
                    useQop = true;
                }
            }
            if (!useQop) {
                throw new HttpAuthenticationException("Unsupported qop in Digest challenge: " + qop);
            }
        }
        // A missing algorithm means plain MD5. Only MD5 and MD5-sess pass, in any case, and the
        // value is echoed back as given.
        if (null != algorithm && !algorithm.equalsIgnoreCase("MD5") && !algorithm.equalsIgnoreCase("MD5-sess")) {
            throw new HttpAuthenticationException("Unsupported Digest algorithm: " + algorithm);
        }
        String user = credentials.getUserName();
        String cnonce = newCnonce();
        // The first answer after a challenge sends nc 00000001 and the second sends 00000002: the
        // count is written as eight lowercase hex digits.
        String nc = String.format("%08x", ++nonceCount);
        // HA1 is the MD5 of user:realm:password. With MD5-sess it is hashed again with the nonce
        // and this answer's fresh cnonce.
        String ha1 = md5(user + ':' + realm + ':' + new String(credentials.getPassword()));
        if (null != algorithm && algorithm.equalsIgnoreCase("MD5-sess")) {
            ha1 = md5(ha1 + ':' + nonce + ':' + cnonce);
        }
        String ha2 = md5(method + ':' + uri);
        // With qop auth the response covers the nonce, nc, cnonce and "auth" around HA2. Without
        // qop it covers only HA1, the nonce and HA2.
        String response = useQop ? md5(ha1 + ':' + nonce + ':' + nc + ':' + cnonce + ":auth:" + ha2) : md5(ha1 + ':' + nonce + ':' + ha2);
        StringBuilder sb = new StringBuilder("Digest ");
        sb.append("username=\"").append(user).append("\", realm=\"").append(realm).append("\", nonce=\"").append(nonce);
        sb.append("\", uri=\"").append(uri).append("\", response=\"").append(response).append('"');
        // nc and cnonce are sent only with qop, matching the response formula chosen above.
        if (useQop) {
            sb.append(", qop=auth, nc=").append(nc).append(", cnonce=\"").append(cnonce).append('"');
        }
        if (null != algorithm) {
            sb.append(", algorithm=").append(algorithm);
        }
        if (null != opaque) {
            sb.append(", opaque=\"").append(opaque).append('"');
        }
        return sb.toString();
    }

    /**
     * Eight random bytes give a 16-character hex client nonce, new for every answer.
     */
    private static String newCnonce() {
        byte[] b = new byte[8];
        new SecureRandom().nextBytes(b);
        return hex(b);
    }

    /**
     * Strings are hashed as ISO-8859-1 bytes, and the digest comes back as 32 lowercase hex
     * characters. A missing MD5 provider surfaces as HttpAuthenticationException.
     */
    private static String md5(String s) throws UnsupportedEncodingException, HttpAuthenticationException {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(s.getBytes("ISO-8859-1")));
        } catch (NoSuchAlgorithmException e) {
            throw new HttpAuthenticationException("MD5 is not available", e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        // Each byte becomes two digits, high nibble first. Masking with 0xf undoes sign extension:
        // byte 0xAB, read as -85, gives 'a' then 'b'.
        for (byte x : b) {
            sb.append(Character.forDigit((x >> 4) & 0xf, 16)).append(Character.forDigit(x & 0xf, 16));
        }
        return sb.toString();
    }
}

/*
 * Static helpers that split an authentication challenge into its scheme and its parameters. The
 * scheme is everything before the first space. The parameters are parsed from the rest.
 */
package com.zalrelix.comm.http.auth;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the challenge of a WWW-Authenticate or Proxy-Authenticate header: the scheme name and
 * its name=value parameters.
 */
public final class AuthChallengeParser {
    /**
     * Only static methods, so no instances.
     */
    private AuthChallengeParser() {
    }

    /**
     * @return the scheme name, in lower case ("basic", "digest", "ntlm")
     * @throws IllegalArgumentException if the challenge is empty
     */
    public static String extractScheme(String challenge) {
        if (null == challenge) {
            throw new IllegalArgumentException("Challenge may not be null");
        }
        String s = challenge.trim();
        // A challenge with no space is all scheme.
        int sp = s.indexOf(' ');
        String scheme = sp < 0 ? s : s.substring(0, sp);
        if (scheme.length() == 0) {
            throw new IllegalArgumentException("Invalid challenge: " + challenge);
        }
        return scheme.toLowerCase();
    }

    /**
     * @return the parameters after the scheme name, names in lower case, quotes removed
     */
    public static Map<String, String> extractParams(String challenge) {
        Map<String, String> map = new HashMap<String, String>();
        if (null == challenge) {
            return map;
        }
        String s = challenge.trim();
        int sp = s.indexOf(' ');
        // Without a space there is nothing after the scheme, so the map stays empty.
        if (sp < 0) {
            return map;
        }
        s = s.substring(sp + 1);
        int i = 0;
        int n = s.length();
        while (i < n) {
            while (i < n && (s.charAt(i) == ',' || Character.isWhitespace(s.charAt(i)))) {
                i++;
            }
            int nameStart = i;
            // A name ends at '=' or ','; a name with no '=' is stored with a null value.
            while (i < n && s.charAt(i) != '=' && s.charAt(i) != ',') {
                i++;
            }
            String name = s.substring(nameStart, i).trim().toLowerCase();
            String value = null;
            if (i < n && s.charAt(i) == '=') {
                i++;
                if (i < n && s.charAt(i) == '"') {
                    StringBuilder v = new StringBuilder();
                    i++;
                    while (i < n && s.charAt(i) != '"') {
                        // Inside quotes a backslash takes the next character as it is, so \" does
                        // not end the value.
                        if (s.charAt(i) == '\\' && i + 1 < n) {
                            i++;
                        }
                        v.append(s.charAt(i++));
                    }
                    // Skips the closing quote, or moves past the end when the quote is missing.
                    i++;
                    value = v.toString();
                } else {
                    int vs = i;
                    // An unquoted value runs to the next comma and is trimmed, so "Digest
                    // realm=\"a b\", qop=auth" gives realm "a b" and qop "auth".
                    while (i < n && s.charAt(i) != ',') {
                        i++;
                    }
                    value = s.substring(vs, i).trim();
                }
            }
            if (name.length() > 0) {
                // Empty names are dropped, and a repeated name keeps its last value.
                map.put(name, value);
            }
        }
        return map;
    }
}

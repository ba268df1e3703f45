/*
 * Holds one cookie: its name, its value, and the domain, path, secure flag and max-age it applies
 * to. decode turns a Set-Cookie header into a Cookie, using the private unquote to strip quotes
 * and the source URL to fill in a missing domain or path. The copy constructor carries every field
 * across. equals compares name, value, domain and path but not secure or max-age. hashCode uses
 * only name and value, so any two equal cookies share a hash.
 */
package com.zalrelix.comm.http;

import java.net.URL;

/**
 * An HTTP cookie: name and value, with the domain and path it is sent to.
 */
public class Cookie {
    private final String name;
    private final String value;
    private String domain;
    private String path;
    private boolean secure;
    /**
     * Stays -1 unless a Max-Age attribute parses as a long.
     */
    private long maxAgeSeconds = -1;

    public Cookie(String name, String value) {
        if (null == name) {
            throw new NullPointerException("name");
        }
        this.name = name;
        // A null value becomes "", so equals, hashCode and toString never meet a null value.
        this.value = null == value ? "" : value;
    }

    public Cookie(String name, String value, String domain, String path) {
        this(name, value);
        this.domain = domain;
        this.path = path;
    }

    /** a copy of the given cookie */
    public Cookie(Cookie c) {
        this(c.name, c.value, c.domain, c.path);
        this.secure = c.secure;
        this.maxAgeSeconds = c.maxAgeSeconds;
    }

    /**
     * Reads the value of a Set-Cookie header: "name=value" and then attributes separated by
     * ';'. Domain and path default to those of the URL the cookie came from.
     *
     * @return the cookie, or null if the header holds no "name=value"
     */
    public static Cookie decode(String header, URL url) {
        if (null == header) {
            return null;
        }
        String[] parts = header.split(";");
        String first = parts[0].trim();
        int eq = first.indexOf('=');
        // No '=' at all, or '=' first (as in "=abc", eq 0), means there is no name, so the header
        // is rejected.
        if (eq <= 0) {
            return null;
        }
        Cookie c = new Cookie(first.substring(0, eq).trim(), unquote(first.substring(eq + 1).trim()));
        for (int i = 1; i < parts.length; i++) {
            String attr = parts[i].trim();
            int e = attr.indexOf('=');
            String key = (e < 0 ? attr : attr.substring(0, e)).trim();
            String val = e < 0 ? null : unquote(attr.substring(e + 1).trim());
            if (key.equalsIgnoreCase("Domain") && null != val && val.length() > 0) {
                // A leading dot is dropped, so "Domain=.a.b" stores "a.b"; a Domain or Path with
                // no value or an empty one is ignored.
                c.domain = val.startsWith(".") ? val.substring(1) : val;
            } else if (key.equalsIgnoreCase("Path") && null != val && val.length() > 0) {
                c.path = val;
            } else if (key.equalsIgnoreCase("Secure")) {
                c.secure = true;
            } else if (key.equalsIgnoreCase("Max-Age") && null != val) {
                try {
                    c.maxAgeSeconds = Long.parseLong(val);
                } catch (NumberFormatException ex) {
                    // an unreadable age keeps the cookie for the session
                }
            }
        }
        if (null != url) {
            if (null == c.domain) {
                c.domain = url.getHost();
            }
            if (null == c.path) {
                String p = url.getPath();
                int slash = null == p ? -1 : p.lastIndexOf('/');
                // The default path is the URL path up to its last slash: "/docs/page.html" gives
                // "/docs", while "/index.html" (slash at 0) or an empty path gives "/".
                c.path = slash > 0 ? p.substring(0, slash) : "/";
            }
        }
        return c;
    }

    private static String unquote(String s) {
        // Needs at least two characters, so a lone '"' stays as it is.
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            return s.substring(1, s.length() - 1);
        }
        return s;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getDomain() {
        return domain;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isSecure() {
        return secure;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Cookie)) {
            return false;
        }
        Cookie c = (Cookie) o;
        // Domain and path may be null, so eq compares them null-aware.
        return name.equals(c.name) && value.equals(c.value) && eq(domain, c.domain) && eq(path, c.path);
    }

    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        return name.hashCode() * 31 + value.hashCode();
    }

    @Override
    public String toString() {
        return name + '=' + value + (null != domain ? "; Domain=" + domain : "") + (null != path ? "; Path=" + path : "");
    }
}

/*
 * Keeps a session's cookies in a name-keyed, insertion-ordered map guarded by the map's own
 * monitor. It also converts cookies to and from the tab-separated name/value form and the
 * header-style strings used in packets. parseCookie splits a tab string and passes it to
 * createCookie, which accepts only the four known names and decodes them into Cookie objects.
 * addCookie keeps the first cookie stored under each name.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.comm.http.Cookie;
import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.dev.EIMLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class CookieJar {

    private final static boolean DEBUG = SessionEvent.logParse;

    private final static char TAB = '\t';

    public static final String COOKIE_Y = "Y";
    public static final String COOKIE_T = "T";
    public static final String COOKIE_C = "C";
    public static final String COOKIE_B = "B";

    private final Map<String, Cookie> cookies;

    public CookieJar(final int initialCapacity) {
        this.cookies = new LinkedHashMap<String, Cookie>(initialCapacity);
    }

    /**
     * The first cookie stored under a name wins: a later one with the same name is never stored,
     * and it is logged only when it differs from the kept one. A null cookie throws at getName.
     */
    public void addCookie(final Cookie cookie) throws NullPointerException {
        synchronized(this.cookies) {
            final Cookie old = this.cookies.get(cookie.getName());

            if (null == old) {
                this.cookies.put(cookie.getName(), cookie);
            } else {
                if (false == cookie.equals(old)) {
                    EIMLogger.getInstance().traceWarn(EIMLogger.LogModule.YIM_CONN, "Cookie already exists:\n" + old + "\n!=\n" + cookie);
                }
            }
        }
    }

    public final Cookie getCookie(final String name) {
        synchronized(this.cookies) {
            return this.cookies.get(name);
        }
    }

    public int getCount() {
        return this.cookies.size();
    }

    /**
     * Returns a copy taken under the lock, so callers can iterate it without holding the lock
     * while other threads add cookies.
     */
    public Collection<Cookie> getCookies() {
        synchronized(this.cookies) {
            return new ArrayList<Cookie>(this.cookies.values());
        }
    }

    public void addCookies(final Collection<Cookie> cookies) {
        if (null == cookies) {
            EIMLogger.getInstance().traceErrFlagged(EIMLogger.LogModule.YIM_CONN, "Invalid cookie list", true);
        } else {
            // Holding the lock across the loop keeps the batch from interleaving with other adds;
            // addCookie re-enters the same monitor, which Java allows.
            synchronized(this.cookies) {
                final Iterator iterator = cookies.iterator();

                while (iterator.hasNext()) {
                    this.addCookie((Cookie)iterator.next());
                }
            }
        }
    }

    @Override
    public String toString() {
        return DbgEx.toString(null, this.cookies, 0);
    }

    static final Cookie parseCookie(final String s) {
        final int index = s.indexOf(TAB);

        // Needs a tab that is not the last character and a length of at least three. For Y, tab,
        // abc the tab sits at index 1 of five characters, giving createCookie("Y", "abc"); Y
        // followed only by a tab fails because the tab is last.
        if (index < 0 || index >= s.length() - 1 || 2 >= s.length()) {
            if (DEBUG) {
                EIMLogger.getInstance().traceWarn(EIMLogger.LogModule.YIM_PROTO, "Invalid cookie value: " + s);
            }

            return null;
        } else {
            return createCookie(s.substring(0, index), s.substring(index + 1));
        }
    }

    public static final Cookie createCookie(final String name, final String value) {
        Cookie cookie = null;

        // Any name other than Y, T, C or B gives null, logged only when DEBUG is set; a decode
        // failure is logged and also gives null.
        if (name.equals(COOKIE_Y) || name.equals(COOKIE_T) || name.equals(COOKIE_C) || name.equals(COOKIE_B)) {

            final StringBuilder sb = new StringBuilder();
            sb.append(name);
            sb.append('=');
            sb.append(value);

            try {
                cookie = Cookie.decode(sb.toString(), null);
            } catch (final Exception ex) {
                EIMLogger.getInstance().traceWarnWithError(EIMLogger.LogModule.YIM_PROTO, "Invalid cookie: " + name + ':' + value, ex);
            }
        } else if (DEBUG) {
            EIMLogger.getInstance().traceWarn(EIMLogger.LogModule.YIM_PROTO, "Unknown cookie: " + name);
        }

        return cookie;
    }

    /**
     * Leaves the name out, unlike toHeaderString: value abc with path / gives abc; path=/.
     */
    public static final String toValueString(final Cookie cookie) {
        final StringBuilder value = new StringBuilder(128);
        value.append(cookie.getValue());

        if (null != cookie.getPath()) {
            value.append("; path=").append(cookie.getPath());
        }

        if (null != cookie.getDomain()) {
            value.append("; domain=").append(cookie.getDomain());
        }

        return value.toString();
    }

    public static final String toHeaderString(final Cookie cookie) {
        final StringBuilder value = new StringBuilder(128);
        value.append(cookie.getName());
        value.append('=').append(cookie.getValue());

        if (null != cookie.getPath()) {
            value.append("; path=").append(cookie.getPath());
        }

        if (null != cookie.getDomain()) {
            value.append("; domain=").append(cookie.getDomain());
        }

        return value.toString();
    }

    /**
     * Writes the name, a tab and the value, the shape parseCookie reads back; path and domain are
     * not kept.
     */
    public static final String toTabString(final Cookie cookie) {
        final StringBuilder value = new StringBuilder(128);
        value.append(cookie.getName()).append(TAB);
        value.append(cookie.getValue());

        return value.toString();
    }

}

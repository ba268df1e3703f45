/*
 * Shared state of HTTP requests and responses. Headers form an ordered list with case-insensitive
 * names and duplicates allowed. Cookies are kept unique by name, domain and path. The message also
 * holds the announced body size and a time limit counted from a start time that markStartTime
 * resets. Header and cookie access is synchronized on the message, and the list getters return new
 * lists. The start time and cancel flag are volatile, so other threads see them without the lock.
 */
package com.zalrelix.comm.http;

import com.zalrelix.comm.IPacketIn;
import com.zalrelix.comm.IPacketOut;
import com.zalrelix.comm.util.NameValuePair;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Headers, cookies, body size and execution time limit of an HTTP request or response.
 */
public abstract class AbstractHttpMessage implements IHttpMessage, IPacketIn, IPacketOut {
    private final List<NameValuePair> headers = new ArrayList<NameValuePair>();
    private final List<Cookie> cookies = new ArrayList<Cookie>();
    /**
     * Milliseconds; 0 or less turns the limit off in getRemainingTime.
     */
    private int executeTimeOut = DEFAULT_EXECUTE_TIME_OUT;
    /**
     * Set at construction, so the limit runs from creation until markStartTime is first called.
     */
    private volatile long startTime = System.currentTimeMillis();
    /**
     * Body size in bytes, -1 while unknown; both the sequence-number and content-length accessors
     * read and write it.
     */
    private long sequenceNumber = -1;
    private volatile boolean cancelled = false;

    protected AbstractHttpMessage() {
    }

    // ------------------------------------------------------------ headers

    public synchronized String getHeader(String strKey) throws NullPointerException {
        if (null == strKey) {
            throw new NullPointerException("header name");
        }
        // The first header of that name wins; later duplicates are not seen.
        for (NameValuePair h : headers) {
            if (strKey.equalsIgnoreCase(h.getName())) {
                return h.getValue();
            }
        }
        return null;
    }

    public synchronized List<NameValuePair> getHeaders() {
        return new ArrayList<NameValuePair>(headers);
    }

    /**
     * Replaces the headers of that name with one.
     */
    public synchronized void setHeader(String name, String value) {
        if (null == name) {
            throw new NullPointerException("header name");
        }
        // Example: with Accept: a, X: 1, accept: b, calling setHeader("ACCEPT", "c") keeps the
        // first entry's name and place and leaves Accept: c, X: 1. Later duplicates are removed
        // from the end backwards, so a removal does not shift indices still to be checked.
        for (int i = 0; i < headers.size(); i++) {
            if (name.equalsIgnoreCase(headers.get(i).getName())) {
                headers.set(i, new NameValuePair(headers.get(i).getName(), value));
                for (int j = headers.size() - 1; j > i; j--) {
                    if (name.equalsIgnoreCase(headers.get(j).getName())) {
                        headers.remove(j);
                    }
                }
                return;
            }
        }
        headers.add(new NameValuePair(name, value));
    }

    public synchronized void addHeader(String name, String value) {
        if (null == name) {
            throw new NullPointerException("header name");
        }
        headers.add(new NameValuePair(name, value));
    }

    public synchronized void addHeader(NameValuePair header) {
        if (null == header) {
            throw new NullPointerException("header");
        }
        headers.add(header);
    }

    public synchronized void addHeaders(List<NameValuePair> list) {
        if (null != list) {
            for (NameValuePair h : list) {
                addHeader(h);
            }
        }
    }

    /**
     * Clearing first makes this a full replacement; a null list leaves no headers.
     */
    public synchronized void setHeaders(List<NameValuePair> list) {
        headers.clear();
        addHeaders(list);
    }

    public synchronized void removeHeader(String name) {
        // A null name matches nothing, since equalsIgnoreCase(null) is false.
        for (int i = headers.size() - 1; i >= 0; i--) {
            if (headers.get(i).getName().equalsIgnoreCase(name)) {
                headers.remove(i);
            }
        }
    }

    /**
     * @return true if the message asks to close the connection after it
     */
    public boolean isConnectionClose() {
        // Only the first Connection header counts; its value is compared ignoring case and
        // surrounding spaces.
        String c = getHeader(KEY_CONNECTION);
        return null != c && VAL_CONNECTION_CLOSE.equalsIgnoreCase(c.trim());
    }

    // ------------------------------------------------------------ cookies

    public synchronized Collection<Cookie> getCookies() {
        return new ArrayList<Cookie>(cookies);
    }

    /**
     * Adds the cookie, replacing one of the same name, domain and path.
     */
    public synchronized void addCookie(Cookie cookie) {
        if (null == cookie) {
            throw new NullPointerException("cookie");
        }
        // A match replaces the old cookie in its place, so cookie order stays stable.
        for (int i = 0; i < cookies.size(); i++) {
            Cookie c = cookies.get(i);
            if (c.getName().equals(cookie.getName()) && same(c.getDomain(), cookie.getDomain()) && same(c.getPath(), cookie.getPath())) {
                cookies.set(i, cookie);
                return;
            }
        }
        cookies.add(cookie);
    }

    /**
     * A null domain or path on either side counts as equal. Example: a stored cookie with no
     * domain is replaced by one of the same name and path for any domain.
     */
    private static boolean same(String a, String b) {
        return a == null || b == null || a.equals(b);
    }

    public synchronized void addCookies(Collection<Cookie> list) {
        if (null != list) {
            for (Cookie c : list) {
                addCookie(c);
            }
        }
    }

    public synchronized void setCookies(Collection<Cookie> list) {
        cookies.clear();
        addCookies(list);
    }

    // ------------------------------------------------------------ body size

    /**
     * @return the body size from the head, or -1 if it is not known
     */
    public long getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(long length) {
        this.sequenceNumber = length;
    }

    public long getContentLength() {
        return sequenceNumber;
    }

    public void setContentLength(long length) {
        this.sequenceNumber = length;
    }

    // ------------------------------------------------------------ time limit

    /**
     * @return the time limit of the execution in milliseconds; 0 or less for none
     */
    public int getExecuteTimeOut() {
        return executeTimeOut;
    }

    public void setExecuteTimeOut(int timeOut) {
        this.executeTimeOut = timeOut;
    }

    /**
     * Starts the time limit anew, as on each piece of progress.
     */
    public void markStartTime() {
        startTime = System.currentTimeMillis();
    }

    /**
     * @return the milliseconds left of the time limit, Integer.MAX_VALUE without one
     * @throws SocketTimeoutException if the time is up
     */
    public int getRemainingTime() throws SocketTimeoutException {
        if (executeTimeOut <= 0) {
            return Integer.MAX_VALUE;
        }
        // Example: a 5000 ms limit started 1200 ms ago leaves 3800. Once 5000 ms or more have
        // passed, it throws instead of returning 0 or less.
        long left = executeTimeOut - (System.currentTimeMillis() - startTime);
        if (left <= 0) {
            throw new SocketTimeoutException("Timeout of " + executeTimeOut + " ms passed for " + describeShort());
        }
        return (int) left;
    }

    /**
     * Names the message in the timeout text; subclasses can override it to say more.
     */
    protected String describeShort() {
        return getClass().getSimpleName();
    }

    // ------------------------------------------------------------ cancel

    public void cancelTransfer() {
        // Only sets the volatile flag that isCancelled reads; nothing here stops a transfer by
        // itself.
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Lists each header on a tab-indented line, then the cookies if there are any.
     */
    @Override
    public synchronized String toString() {
        StringBuilder sb = new StringBuilder();
        for (NameValuePair h : headers) {
            sb.append('\t').append(h.getName()).append(": ").append(h.getValue()).append('\n');
        }
        if (!cookies.isEmpty()) {
            sb.append("\tcookies=").append(cookies).append('\n');
        }
        return sb.toString();
    }
}

/*
 * Pairs a fixed name with a value that can be changed. Equality and hash code take both fields
 * into account, and either field may be null.
 */
package com.zalrelix.comm.util;

/**
 * A name with its value, such as an HTTP header or a form parameter.
 */
public class NameValuePair {
    private final String name;
    /**
     * The value can change, so the hash code changes with it; a pair changed while it is a key in
     * a hash-based collection no longer matches its bucket.
     */
    private String value;

    public NameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof NameValuePair)) {
            return false;
        }
        NameValuePair p = (NameValuePair) o;
        return (name == null ? p.name == null : name.equals(p.name)) && (value == null ? p.value == null : value.equals(p.value));
    }

    @Override
    public int hashCode() {
        // A null field counts as 0, so a pair whose name and value are both null hashes to 0.
        return (name == null ? 0 : name.hashCode()) * 31 + (value == null ? 0 : value.hashCode());
    }

    @Override
    public String toString() {
        // A null field prints as "null", so ("a", null) gives "a=null".
        return name + "=" + value;
    }
}

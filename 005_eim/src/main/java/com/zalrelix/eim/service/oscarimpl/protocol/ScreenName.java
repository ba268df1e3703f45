package com.zalrelix.eim.service.oscarimpl.protocol;

import java.util.Locale;

/**
 * An OSCAR screen name (or ICQ number) as typed, and its normal form: lower case without
 * spaces. Two screen names are equal when their normal forms are.
 */
public final class ScreenName {
    private final String formatted;
    private final String normalized;

    public ScreenName(final String name) {
        if (null == name) {
            throw new NullPointerException("name");
        }
        this.formatted = name;
        this.normalized = normalize(name);
    }

    public static String normalize(final String name) {
        return name.replace(" ", "").toLowerCase(Locale.ENGLISH);
    }

    /** The name as given. */
    public String getName() {
        return formatted;
    }

    public String getFormatted() {
        return formatted;
    }

    public String getNormalized() {
        return normalized;
    }

    /** Whether the name, once normalized, is this one. */
    public boolean matches(final String name) {
        return null != name && normalized.equals(normalize(name));
    }

    @Override
    public boolean equals(final Object o) {
        return this == o || (o instanceof ScreenName && normalized.equals(((ScreenName) o).normalized));
    }

    @Override
    public int hashCode() {
        return normalized.hashCode();
    }

    @Override
    public String toString() {
        return formatted;
    }
}

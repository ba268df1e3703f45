/*
 * Identifiers choose, through the subclass's isCaseInsensitive, between case-insensitive
 * comparison and hashing and the inherited versions. The choice is fixed for each instance.
 */
package com.zalrelix.eim.model;

import java.util.Locale;

public abstract class CaseInsensitiveIdentify<T extends CaseInsensitiveIdentify> extends EIMIdentify {
    /**
     * This is set during construction, before the subclass constructor body runs, so
     * isCaseInsensitive must not depend on subclass instance fields.
     */
    private final boolean caseInsensitive = isCaseInsensitive();

    protected CaseInsensitiveIdentify(String name) {
        super(name);
    }

    public abstract boolean isCaseInsensitive();

    public int compareTo(T object) {
        if (caseInsensitive) {
            return (this == object ? 0 : object.getName().compareToIgnoreCase(getName()));
        } else {
            return super.compareTo(object);
        }
    }

    public int hashCode() {
        if (caseInsensitive) {
            // Lower-casing with a fixed locale makes names that differ only in letter case, such
            // as Work and WORK, produce the same hash.
            return getName().toLowerCase(Locale.ENGLISH).hashCode();
        } else {
            return super.hashCode();
        }
    }

    public int compareTo(EIMIdentify identify) {
        return compareTo((T) (CaseInsensitiveIdentify) identify);
    }

    public int compareTo(Object other) {
        return compareTo((T) (CaseInsensitiveIdentify) other);
    }
}

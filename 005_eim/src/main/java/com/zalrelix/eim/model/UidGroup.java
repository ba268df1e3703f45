/*
 * Identifies a contact-list group by a case-sensitive name, with an optional alternative name and
 * a flag marking the default group. Groups built as default share one fixed internal name.
 */
package com.zalrelix.eim.model;

public class UidGroup extends CaseInsensitiveIdentify {
    private static final String DEFAULT_NAME = "Default {3666D2F0-3B9D-4DA8-8EA7-1281CD063D4B}";

    private boolean defaultGroup = false;
    private final String nameAlternative;

    private UidGroup(String nameUidGroup, String displayName, boolean type) {
        super(nameUidGroup);
        this.nameAlternative = displayName;
        defaultGroup = type;
    }

    /**
     * Builds a group under the fixed default name. A null display name is rejected only when type
     * is true, and that check runs after the delegated constructor has finished.
     */
    protected UidGroup(boolean type, String displayNameDefaultGroup) {
        this(DEFAULT_NAME, displayNameDefaultGroup, true);

        if (type && null == displayNameDefaultGroup)
            throw new NullPointerException("nameAlternative");
    }

    protected UidGroup(String nameUidGroup) {
        this(nameUidGroup, null, false);
    }

    protected UidGroup(String nameUidGroup, String displayName) {
        this(nameUidGroup, displayName, false);
    }


    /**
     * Returning false makes compareTo and hashCode use the superclass versions.
     */
    public final boolean isCaseInsensitive() {
        return false;
    }

    public final boolean isDefaultGroup() {
        return defaultGroup;
    }

    public String getDisplayName() {
        return getName();
    }

    public final String getNameAlternative() {
        return nameAlternative;
    }

    public boolean hasDisplayName(String displayName) {

        if (null == displayName)
            throw new NullPointerException("display name");

        // This is an exact, case-sensitive match; a null argument throws instead of returning
        // false.
        return getDisplayName().equals(displayName);
    }

    public String toString() {
        // Example: a non-default group whose alternative name is Job prints as its base text
        // followed by " [Job]"; without an alternative name, only the base text is printed.
        return defaultGroup ? "Default " + super.toString() : super.toString() + (null != nameAlternative ? " [" + nameAlternative + ']' : "");
    }

}

package com.zalrelix.eim.service.oscar.data.oscar.oscar.service.messaging;

/**
 * What an incoming message tells of its sender: the warning level and the user class flags (TLV
 * 1 of the user info, -1 when absent).
 */
public final class BuddyMessageInfo {
    private final int warningLevel;
    private final int userFlags;

    public BuddyMessageInfo(final int warningLevel, final int userFlags) {
        this.warningLevel = warningLevel;
        this.userFlags = userFlags;
    }

    public int getWarningLevel() {
        return warningLevel;
    }

    public int getUserFlags() {
        return userFlags;
    }

    @Override
    public String toString() {
        return "BuddyMessageInfo{warning=" + warningLevel + ", flags=0x" + Integer.toHexString(userFlags) + '}';
    }
}

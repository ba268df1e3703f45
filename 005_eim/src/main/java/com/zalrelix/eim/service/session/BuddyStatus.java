/*
 * Holds one contact's presence snapshot: user id, away state, a client version number and an
 * optional shared picture. The constructor refuses a missing or error state, so every instance
 * carries a usable state. The version is only read back, and getClientName and toString turn it
 * into a client label.
 */
package com.zalrelix.eim.service.session;

import com.zalrelix.eim.model.EIMStatus;

public final class BuddyStatus {
    private final UserUid uid;
    private final AwayStatus state;
    private final int version;
    private PictureShare picture;

    public BuddyStatus(UserUid uid, AwayStatus state, int version, PictureShare picture) {
        if (null == state) {
            throw new NullPointerException("status");
        }

        // An ERROR state is rejected here, so getEimStatus never converts it; uid and picture are
        // stored without any check and may be null.
        if (state.getState() == PresenceState.ERROR) {
            throw new IllegalStateException("Invalid state: " + state);
        }
        this.state = state;
        this.uid = uid;
        this.version = version;
        this.picture = picture;
    }

    public UserUid getUid() {
        return uid;
    }

    public AwayStatus getState() {
        return state;
    }

    public EIMStatus getEimStatus() {
        return state.toEIMStatus();
    }

    public PictureShare getPicture() {
        return picture;
    }

    public int getVersion() {
        return version;
    }

    public String getClientName() {
        // A zero or negative version means no client is known, so null is returned and toString
        // leaves out the client part.
        if (version <= 0) {
            return null;
        }

        // Default label for any positive version not listed below; for example, version 5 gives
        // "Unknown [5]", while version 2 matches a case and gives "Mobile".
        String clientName = "Unknown [" + version + ']';

        switch (version) {
            case 2:
                clientName = "Mobile";
                break;
            case 3075:
                clientName = "Web Messenger";
                break;
            case 262651:
                clientName = "libyahoo2";
                break;
            case 262655:
                clientName = "Yahoo 5 or bellow";
                break;
            case 278527:
                clientName = "Yahoo 6";
                break;
            case 524223:
                clientName = "Yahoo 7";
                break;
            case 822543:
                clientName = "Yahoo 8";
                break;
            case 1572799:
            case 2097087:
                clientName = "Yahoo 8";
                break;
            case 2088895:
                clientName = "Yahoo 9";
                break;
            case 4194239:
                clientName = "Yahoo 9.0.0.2128";
                break;
            case 16777151:
                clientName = "Yahoo 10.0.0.1270";
                break;
            case 33554367:
                clientName = "Yahoo 11.5.0.192";
                break;
        }
        return clientName;
    }

    @Override
    public String toString() {
        // Version and client are appended only for positive versions, so the null that
        // getClientName returns never shows up in this string.
        return "uid=" + uid + ", state=" + state + ", picture: " + picture + ((0 < version) ? ", version=" + version : "") +
                ((0 < version) ? ", client=" + getClientName() : "");
    }

}

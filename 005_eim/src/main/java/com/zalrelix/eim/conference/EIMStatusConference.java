package com.zalrelix.eim.conference;

/**
 * Conference lifecycle states with predicates that group them; the groups overlap, so Connecting,
 * for example, is internal, intermediate and pending at once.
 */
public enum EIMStatusConference {
    Created,
    Connecting,
    Connected,
    Disconnecting,
    Disconnected,
    Invited,
    Rejected;
    /**
     * Returns true if this state appears among the arguments; a null or empty list throws
     * IllegalArgumentException rather than returning false.
     */
    public boolean isOneOf(EIMStatusConference... conferences)
            throws IllegalArgumentException {
        if (null != conferences && conferences.length > 0) {
            for (EIMStatusConference conference : conferences) {
                if (conference == this) {
                    return true;
                }
            }
            return false;
        } else {
            throw new IllegalArgumentException("Invalid check list");
        }
    }
    public boolean isInternal() {
        return (this == Created || isIntermediate());
    }
    public boolean isIntermediate() {
        return (this == Connecting || this == Disconnecting);
    }
    public boolean isInviteAction() {
        return (this == Invited || this == Rejected);
    }
    public boolean isPending() {
        return (this == Connecting || this == Invited);
    }
    /**
     * Disconnecting counts as closed even though it is also intermediate.
     */
    public boolean isClosed() {
        return (this == Disconnected || this == Disconnecting
                || this == Rejected);
    }
}

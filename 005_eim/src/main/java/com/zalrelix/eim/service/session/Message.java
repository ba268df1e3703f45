/*
 * Holds one chat message in final fields: sender, recipient, text, time, kind, offline flag, an id
 * string and a retry count. Only the sender and the timestamp are required, and the attempt count
 * must not be negative; the remaining fields may be null.
 */
package com.zalrelix.eim.service.session;

import java.util.Date;

public final class Message {
    private final UserUid from;
    private final UserUid to;
    private final String text;
    private final Date timestamp;
    private final MessageType type;

    private final boolean offline;

    private final String uid;
    private final int attempt;

    public Message(UserUid from, UserUid to, String text, Date timestamp, MessageType type, boolean isOffline, String uid, int attempt) {
        if (null == from) {
            throw new NullPointerException("uidUserFrom");
        }
        if (null == from) {
            throw new NullPointerException("uidUserFrom");
        }
        if (null == timestamp) {
            throw new NullPointerException("timestamp");
        }
        // Attempt counts start at 0; any negative value is rejected.
        if (0 > attempt) {
            throw new IllegalArgumentException("indexAttempt " + attempt);
        }

        this.from = from;
        this.to = to;
        this.text = text;
        this.timestamp = timestamp;
        this.type = type;
        this.offline = isOffline;
        this.uid = uid;
        this.attempt = attempt;
    }

    public final UserUid getFrom() {
        return from;
    }

    public final UserUid getTo() {
        return to;
    }

    public final String getText() {
        return text;
    }

    public final Date getTimestamp() {
        return timestamp;
    }

    public final MessageType getType() {
        return type;
    }

    public final boolean isOffline() {
        return offline;
    }

    public String getUid() {
        return uid;
    }

    public int getAttempt() {
        return attempt;
    }

    /**
     * Kinds of message a record can carry; the constructor does not check type, so it may be null.
     */
    public enum MessageType {
        INSTANCE, BUZZ, GAME, SYSTEM;
    }

    @Override
    public String toString() {
        // The text is quoted so leading or trailing spaces stay visible, and the line break splits
        // the output into two lines.
        return "from=" + from + ", to=" + to + ", text='" + text + '\'' + "\n\t, timestamp=" + timestamp + ", type=" +
                type + ", isOffline=" + offline + ", uid=" + uid + ", attempt=" + attempt;
    }
}

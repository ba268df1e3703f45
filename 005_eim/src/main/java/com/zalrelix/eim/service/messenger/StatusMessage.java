package com.zalrelix.eim.service.messenger;

/**
 * The connectivity a file transfer invitation announces: NO when the sender cannot accept
 * connections, UNKNOWN when it does not know, NONE when the invitation says nothing.
 */
public final class StatusMessage {
    public static final StatusMessage NONE = new StatusMessage("None");
    public static final StatusMessage NO = new StatusMessage("No");
    public static final StatusMessage UNKNOWN = new StatusMessage("Unknown");

    private final String name;

    private StatusMessage(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}

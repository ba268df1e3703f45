package com.zalrelix.eim.service.oscar.data.oscar.oscar.service.messaging;

/**
 * A message to send, or one received.
 */
public final class SimpleMessage implements ImMessage {
    private final String text;
    private final int format;
    private final boolean autoResponse;
    private final boolean storeOffline;

    /**
     * @param storeOffline whether the server keeps the message for a buddy who is offline
     */
    public SimpleMessage(final String text, final int format, final boolean autoResponse, final boolean storeOffline) {
        this.text = text;
        this.format = format;
        this.autoResponse = autoResponse;
        this.storeOffline = storeOffline;
    }

    public String getText() {
        return text;
    }

    public int getFormat() {
        return format;
    }

    public boolean isAutoResponse() {
        return autoResponse;
    }

    public boolean isStoreOffline() {
        return storeOffline;
    }

    @Override
    public String toString() {
        return "SimpleMessage{format=" + format + (autoResponse ? ", auto" : "") + ", '" + text + "'}";
    }
}

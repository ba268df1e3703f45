package com.zalrelix.eim.service.xmpp.error;

/**
 * Immutable value holding a stream error's condition, optional info text and numeric code; nothing
 * here checks any field for null.
 */
public class StreamError {
    private final String condition;
    private final int code;
    private final String info;

    public StreamError(String condition, String info,int code) {
        this.condition = condition;
        this.code = code;
        this.info = info;
    }

    /**
     * Returns the condition of the stream error.
     *
     * @return the condition of the stream error.
     */
    public String getCondition() {
        return condition;
    }

    /**
     * Returns the error code of the stream error.
     *
     * @return the error code of the stream error.
     */
    public int getCode() {
        return code;
    }

    /**
     * Returns the String representation of the stream error
     * packet.
     *
     * @return the string representation of the stream error.
     */
    @Override
    public String toString() {
        // Null condition or info is simply left out, so with both null the result is an empty
        // string.
        StringBuilder txt = new StringBuilder();
        if (condition != null) {
            txt.append("stream:error (").append(condition).append(")");
        }
        if (info != null) {
            txt.append("info: (").append(info).append(")");
        }
        return txt.toString();
    }
}

package com.zalrelix.eim.model.exception;

/**
 * A detail value that the client's caps do not accept for its key.
 */
public class InvalidDetailException extends EIMException {

    private final String key;
    private final String value;

    public InvalidDetailException(String key, String value) {
        super("Invalid value: '" + value + "' of detail " + key);
        this.key = key;
        this.value = value;
    }

    public final String getKey() {
        return key;
    }

    public final String getValue() {
        return value;
    }
}

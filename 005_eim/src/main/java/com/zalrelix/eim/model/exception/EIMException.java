package com.zalrelix.eim.model.exception;

/**
 * Base of the checked exceptions of the EIM model: storage, network, codec, conference and
 * account errors all extend it.
 */
public class EIMException extends Exception {

    public EIMException() {
        super();
    }

    public EIMException(String message) {
        super(message);
    }

    public EIMException(String message, Throwable cause) {
        super(message, cause);
    }

    public EIMException(Throwable cause) {
        super(cause);
    }
}

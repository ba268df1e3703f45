package com.zalrelix.eim.model.exception;

/**
 * Failure to encode or decode message text.
 */
public class EIMExceptionCodec extends EIMException {

    public EIMExceptionCodec(String message) {
        super(message);
    }

    public EIMExceptionCodec(Throwable cause) {
        super(cause);
    }
}

package com.zalrelix.eim.model.exception;

/**
 * A text format (HTML, RTF, plain) cannot be parsed or written.
 */
public class CodecException extends EIMExceptionCodec {

    public CodecException(String message) {
        super(message);
    }

    public CodecException(Throwable cause) {
        super(cause);
    }
}

package com.zalrelix.eim.model.exception;

/**
 * A message text cannot be converted from one format to another.
 */
public class ConversionException extends CodecException {

    public ConversionException(String message) {
        super(message);
    }

    public ConversionException(Throwable cause) {
        super(cause);
    }
}

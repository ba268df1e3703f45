package com.zalrelix.media.codec.smart;

/**
 * Thrown when the smart audio decoder cannot be created or fails on a frame.
 */
public class SmartDecoderException extends Exception {
    public SmartDecoderException(String message) {
        super(message);
    }
}

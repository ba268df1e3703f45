package com.zalrelix.media.codec.smart;

/**
 * Thrown when the smart audio encoder cannot be created or fails on a frame.
 */
public class SmartEncoderException extends Exception {
    public SmartEncoderException(String message) {
        super(message);
    }
}

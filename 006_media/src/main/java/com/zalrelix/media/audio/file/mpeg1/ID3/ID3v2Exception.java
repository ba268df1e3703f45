package com.zalrelix.media.audio.file.mpeg1.ID3;

/**
 * Thrown for ID3v2 data that breaks the format; the code tells what is wrong.
 */
public class ID3v2Exception extends Exception {

    /** The major version of the tag is not 2, 3 or 4. */
    public static final int UNSUPPORTED_VERSION = 1;
    /** The data does not start with a valid tag header. */
    public static final int INVALID_HEADER = 4;
    /** The flags or lengths of a header do not fit together. */
    public static final int ILLEGAL_FORMAT = 12;
    /** The frame data is encrypted. */
    public static final int ENCRYPTED = 13;

    private final int code;

    public ID3v2Exception(int code) {
        this(code, describe(code));
    }

    public ID3v2Exception(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    private static String describe(int code) {
        switch (code) {
            case UNSUPPORTED_VERSION:
                return "Unsupported ID3v2 version";
            case INVALID_HEADER:
                return "No valid ID3v2 tag header";
            case ILLEGAL_FORMAT:
                return "Illegal ID3v2 format";
            case ENCRYPTED:
                return "Encrypted ID3v2 frame data cannot be read";
            default:
                return "ID3v2 error " + code;
        }
    }
}

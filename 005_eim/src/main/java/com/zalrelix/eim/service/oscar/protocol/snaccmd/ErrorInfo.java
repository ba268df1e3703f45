package com.zalrelix.eim.service.oscar.protocol.snaccmd;

/**
 * An error SNAC (subtype 0x0001 of any family): the family and the error code it carries.
 */
public final class ErrorInfo {
    private final int family;
    private final int errorCode;

    public ErrorInfo(final int family, final int errorCode) {
        this.family = family;
        this.errorCode = errorCode;
    }

    public int getFamily() {
        return family;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "ErrorInfo{family=0x" + Integer.toHexString(family) + ", code=0x" + Integer.toHexString(errorCode) + '}';
    }
}

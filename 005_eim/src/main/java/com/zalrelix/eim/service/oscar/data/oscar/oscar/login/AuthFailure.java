package com.zalrelix.eim.service.oscar.data.oscar.oscar.login;

/**
 * The authorizer refused the login with its error code (TLV 8 of the login reply), for example
 * 5 for a wrong password or 24 for too many logins in a short time.
 */
public final class AuthFailure extends LoginFailure {
    private final int errorCode;

    public AuthFailure(final int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "AuthFailure{" + errorCode + '}';
    }
}

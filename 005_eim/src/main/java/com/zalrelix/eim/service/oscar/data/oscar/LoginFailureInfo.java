/*
 * Wraps the LoginFailure that ended a sign-on as the info of a state change; the constructor
 * rejects null, so getFailure never returns null.
 */
package com.zalrelix.eim.service.oscar.data.oscar;

import com.zalrelix.eim.service.oscar.data.oscar.oscar.login.LoginFailure;

/**
 * The session failed while signing on.
 */
public final class LoginFailureInfo implements StateInfo {
    private final LoginFailure failure;

    public LoginFailureInfo(final LoginFailure failure) {
        if (null == failure) {
            throw new NullPointerException("failure");
        }
        this.failure = failure;
    }

    public LoginFailure getFailure() {
        return failure;
    }

    @Override
    public String toString() {
        return "LoginFailureInfo{" + failure + '}';
    }
}

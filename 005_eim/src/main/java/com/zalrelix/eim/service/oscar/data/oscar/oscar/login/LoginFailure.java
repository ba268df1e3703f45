package com.zalrelix.eim.service.oscar.data.oscar.oscar.login;

/**
 * Why signing on failed.
 */
public abstract class LoginFailure {
    protected LoginFailure() {
    }
}

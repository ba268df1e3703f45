/*
 * Offers one static entry point that builds a notification session for a login name, password and
 * settings, and returns it as a ServiceListener.
 */
package com.zalrelix.eim.service.msn.impl;

import com.zalrelix.eim.service.msn.MsnSettings;
import com.zalrelix.eim.service.msn.ServiceListener;

/**
 * Creates the MSN service session of an account.
 */
public final class SessionFactory {

    private SessionFactory() {
    }

    public static ServiceListener create(String loginName, String password, MsnSettings settings) {
        return new NotificationSession(loginName, password, settings);
    }
}

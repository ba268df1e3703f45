/*
 * Static helpers for OSCAR code: logging to the OSCAR log module, building users and groups
 * through an IEIMFactoryObject, and pruning empty map values. The user path runs from a screen
 * name to a UidUser, then to an EIMUser created with or without details.
 */
package com.zalrelix.eim.service.oscar;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.EIMDetailsUser;
import com.zalrelix.eim.model.EIMUser;
import com.zalrelix.eim.model.IEIMFactoryObject;
import com.zalrelix.eim.model.UidGroup;
import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.service.oscarimpl.protocol.ScreenName;
import com.zalrelix.eim.service.messaging.routing.Subscription;

import java.util.Iterator;
import java.util.Map;

public final class OscarHelper {

    /**
     * The levels are shifted: debug logs at info level, info at warn level, and warn at error
     * level.
     */
    public static void debug(final String message) {
        EIMLogger.getInstance().traceInfo(EIMLogger.LogModule.OSCAR, message);
    }

    public static void info(final String message) {
        EIMLogger.getInstance().traceWarn(EIMLogger.LogModule.OSCAR, message);
    }

    public static void warn(final String message) {
        EIMLogger.getInstance().traceErr(EIMLogger.LogModule.OSCAR, message);
    }

    /**
     * This uses the same error trace as warn, so the two appear at the same level.
     */
    public static void error(final String message) {
        EIMLogger.getInstance().traceErr(EIMLogger.LogModule.OSCAR, message);
    }

    public static void error(final String message, final Throwable reason) {
        EIMLogger.getInstance().traceErrWithError(EIMLogger.LogModule.OSCAR, message, reason);
    }

    static UidUser createUserByUid(final IEIMFactoryObject factory, final ScreenName contact) {

        return factory.createUidUser(contact.getName());
    }

    static EIMUser createUserFromContact(final IEIMFactoryObject factory, final ScreenName contact) {
        return createDetailedUser(factory, contact, null);
    }

    static EIMUser createDetailedUser(final IEIMFactoryObject factory, final ScreenName contact, final EIMDetailsUser details) {
        return createUser(factory, createUserByUid(factory, contact), details);
    }

    static EIMUser createUser(final IEIMFactoryObject factory, final UidUser user, final EIMDetailsUser details) {

        EIMUser result;

        // Null details pick the one-argument factory method, which is the path
        // createUserFromContact always takes.
        if (null == details) {
            result = factory.createUser(user);
        } else {
            result = factory.createUser(user, details);
        }
        return result;
    }

    static UidGroup createGroupFromLink(final IEIMFactoryObject factory, final Subscription link) {

        return createGroupByUid(factory, link.getUid());
    }

    static UidGroup createGroupByUid(final IEIMFactoryObject factory, final String uid) {

        return factory.createUidGroup(uid);
    }

    /**
     * Removes entries whose value is null or an empty String; whitespace-only strings and
     * non-String values stay. For example, {a:"", b:" ", c:0} keeps b and c.
     */
    static void removeEmptyValues(final Map<?, ?> items) {

        for (final Iterator<? extends Map.Entry<?, ?>> itEntry = items.entrySet().iterator(); itEntry.hasNext(); ) {

            final Map.Entry<?, ?> entry = itEntry.next();
            final Object value = entry.getValue();

            if (null == value || (value instanceof String && ((String)value).length() == 0)) {
                // Removal goes through the iterator, so the map must support iterator remove.
                itEntry.remove();
            }
        }
    }
}

package com.zalrelix.eim.service.msn;

import com.zalrelix.eim.EIMUidService;
import com.zalrelix.eim.model.UidUser;

import java.util.Locale;

/**
 * Encapsulates a user's address which includes the name (of fully qualified username) and
 * optional protocol identifier.
 */
public class UserAddress extends UidUser {

    private static final boolean DEBUG = false;
    private static final char SEPARATOR = '/';
    private final String lowerUid;
    private final EIMUidService protocol;

    private UserAddress(String nameUid, EIMUidService uidProtocol) {
        // Every protocol except MSN gets a "/" and its uid appended to the stored name. The super
        // call must come first, so an unsupported protocol is rejected only after it.
        super(uidProtocol == EIMUidService.MSN ? nameUid : (nameUid + SEPARATOR + uidProtocol.getUid()));
        if (!ProtocolSupport.isSupported(uidProtocol))
            throw new IllegalArgumentException("Unsupported protocol: " + uidProtocol);

        // Locale.ENGLISH keeps case folding independent of the default locale, which for example
        // maps "I" differently in Turkish.
        lowerUid = nameUid.toLowerCase(Locale.ENGLISH);
        protocol = uidProtocol;
    }

    public final String getLowerUid() {
        return lowerUid;
    }

    public final EIMUidService getProtocol() {
        return protocol;
    }

    @Override
    public int compareTo(UidUser other) {
        if (this == other)
            return 0;

        // Any other UidUser is re-parsed from its name, so a name with no known protocol suffix
        // compares as MSN.
        if (!(other instanceof UserAddress))
            other = UserAddress.of(other.getName());

        UserAddress ua = (UserAddress) other;

        // Compare protocols too...
        int r = getProtocol().compareTo(ua.getProtocol());

        if (r == 0)
            r = ua.getLowerUid().compareToIgnoreCase(getLowerUid());

        return r;
    }

    @Override
    public int hashCode() {
        // Built from the same two fields compareTo uses.
        return 31 * lowerUid.hashCode() + protocol.hashCode();
    }

    private static UserAddress parse(String name, EIMUidService uidProtocol) throws IllegalArgumentException {
        String userName = name;
        EIMUidService s = null;
        // Only the last "/" counts, and only when it is neither first nor last, so "/x" and "bob/"
        // stay whole names.
        int i = userName.lastIndexOf(SEPARATOR);
        if (i > 0 && i < (userName.length() - 1)) {
            String protocol = userName.substring(i + 1);
            // The suffix is stripped only when it names a known protocol; otherwise the full text,
            // slash included, stays the name.
            s = EIMUidService.fromUidString(protocol);
            if (null != s)
                userName = userName.substring(0, i);
        }

        EIMUidService protocol;
        if (null == uidProtocol) {
            if (null != s)
                protocol = s;
            else
                protocol = EIMUidService.MSN;
        } else {
            // A protocol passed in must agree with any suffix found in the name.
            if (null != s && s != uidProtocol) {
                throw new IllegalArgumentException("Specified protocol " + s + " differs from expected "
                        + uidProtocol + " for user '" + name + '\'');
            }
            protocol = uidProtocol;
        }

        return new UserAddress(userName, protocol);
    }

    /**
     * Parses the provided string containing the user id, optionally followed by '/' and a
     * protocol id; without a protocol id MSN is assumed.
     *
     * @param name the user id optionally followed by the protocol id
     * @return the converted address
     * @throws IllegalArgumentException if the protocol is not supported
     */
    public static UserAddress of(String name) throws IllegalArgumentException {
        return parse(name, null);
    }

    public static UserAddress ofProtocol(String name, EIMUidService uidProtocol) throws IllegalArgumentException {
        // null is left for parse's case of taking the protocol from the suffix.
        if (null == uidProtocol)
            throw new NullPointerException("uidProtocol");

        return parse(name, uidProtocol);
    }
}

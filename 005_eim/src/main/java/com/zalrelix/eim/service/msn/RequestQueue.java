package com.zalrelix.eim.service.msn;

/**
 * An MSN protocol version as named in the VER exchange ("MSNP8" ... "MSNP15", "CVR0"), together
 * with the protocol features that version has. Commands are built for one version and ask it, by
 * one of the feature constants below, how to write or read their parameters.
 */
public final class RequestQueue {

    /** Old ILN/NLN/LSG layouts of MSNP8 and MSNP9. */
    public static final int LEGACY_FORMAT = 0x0001;
    /** SYN takes a single version; no extended contact fields. */
    public static final int EXTENDED_FORMAT = 0x0002;
    /** Contacts and groups are addressed by their GUIDs (MSNP10 and later). */
    public static final int EXTENDED = 0x0004;
    /** Groups carry a group id. */
    public static final int HAS_GROUP_ID = 0x0008;
    /** UUX (personal status) is not understood. */
    public static final int STATUS_UNSUPPORTED = 0x0010;
    /** The personal message is announced with presence (MSNP11 and later). */
    public static final int NOTIFY_PRESENCE = 0x0020;
    /** USR authenticates by single sign-on (MSNP15). */
    public static final int SSO_ENABLED = 0x0040;
    /** Contact lists come from the address book service (MSNP13 and later). */
    public static final int CONTACT_SYNC = 0x0080;
    /** Contacts carry a contact id and type. */
    public static final int CONTACT_INFO = 0x0100;
    /** The server reports the forward list changes of the user's own name. */
    public static final int FORWARD = 0x0200;

    public static final RequestQueue MSNP8 = new RequestQueue("MSNP8", LEGACY_FORMAT | EXTENDED_FORMAT | STATUS_UNSUPPORTED | FORWARD);
    public static final RequestQueue MSNP9 = new RequestQueue("MSNP9", LEGACY_FORMAT | EXTENDED_FORMAT | STATUS_UNSUPPORTED | FORWARD);
    public static final RequestQueue MSNP10 = new RequestQueue("MSNP10", EXTENDED | HAS_GROUP_ID | STATUS_UNSUPPORTED | CONTACT_INFO);
    public static final RequestQueue MSNP11 = new RequestQueue("MSNP11", EXTENDED | HAS_GROUP_ID | NOTIFY_PRESENCE | CONTACT_INFO);
    public static final RequestQueue MSNP12 = new RequestQueue("MSNP12", EXTENDED | HAS_GROUP_ID | NOTIFY_PRESENCE | CONTACT_INFO);
    public static final RequestQueue MSNP13 = new RequestQueue("MSNP13", EXTENDED | HAS_GROUP_ID | NOTIFY_PRESENCE | CONTACT_INFO | CONTACT_SYNC);
    public static final RequestQueue MSNP14 = new RequestQueue("MSNP14", EXTENDED | HAS_GROUP_ID | NOTIFY_PRESENCE | CONTACT_INFO | CONTACT_SYNC);
    public static final RequestQueue MSNP15 = new RequestQueue("MSNP15", EXTENDED | HAS_GROUP_ID | NOTIFY_PRESENCE | CONTACT_INFO | CONTACT_SYNC | SSO_ENABLED);
    /** Closes the VER list; it names no protocol. */
    public static final RequestQueue CVR0 = new RequestQueue("CVR0", 0);

    private static final RequestQueue[] ALL = {MSNP8, MSNP9, MSNP10, MSNP11, MSNP12, MSNP13, MSNP14, MSNP15, CVR0};

    private final String name;
    private final int features;

    private RequestQueue(String name, int features) {
        this.name = name;
        this.features = features;
    }

    /**
     * Case is ignored; an unknown or null name gives null.
     */
    public static RequestQueue fromName(String name) {
        for (RequestQueue queue : ALL) {
            if (queue.name.equalsIgnoreCase(name)) {
                return queue;
            }
        }
        return null;
    }

    /**
     * True when this version has every feature bit given.
     */
    public boolean hasFlag(int feature) {
        return (features & feature) == feature;
    }

    public boolean has(int feature) {
        return hasFlag(feature);
    }

    public boolean isFlagSet(int feature) {
        return hasFlag(feature);
    }

    public boolean contains(int feature) {
        return hasFlag(feature);
    }

    public boolean forRole(int feature) {
        return hasFlag(feature);
    }

    @Override
    public String toString() {
        return name;
    }
}

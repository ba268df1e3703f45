/*
 * Base for protocol packets: a header of session, action, presence status and version, plus an
 * ordered body of integer-keyed string pairs. Outbound packets fill a PacketPairs through the
 * typed add methods, which all reduce to string values. Inbound parsers walk the pairs through
 * getPairs or look up single keys through the typed getters. Lookups return the first pair with a
 * given key, although adding allows repeated keys.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.EIMUidService;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.dev.EIMLogger.LogModule;
import com.zalrelix.eim.model.UidGroup;
import com.zalrelix.eim.model.conference.ConferenceUid;
import com.zalrelix.eim.service.session.IdentityManager;
import com.zalrelix.eim.service.session.MessageType;
import com.zalrelix.eim.service.session.PresenceState;
import com.zalrelix.eim.service.session.TransportException;
import com.zalrelix.eim.service.session.UserUid;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

public abstract class YimPacket {
    private static final boolean debug = false;
    protected static final EIMLogger log = EIMLogger.getInstance();
    private final long session;
    private final PresenceState status;
    private final MessageType action;
    private final int version;
    private final PacketPairs body;

    /**
     * Uses version 0.
     */
    YimPacket(long session, MessageType action, PresenceState status, PacketPairs body) {
        this(session, 0, action, status,  body);
    }

    /**
     * Action, status and body are required. The body object is held as passed, so pairs added to
     * it later appear in the packet.
     */
    YimPacket(long lSession, int version, MessageType mtAction, PresenceState psState, PacketPairs body) {
        if (null == mtAction) {
            throw new NullPointerException("packet action");
        }
        if (null == psState) {
            throw new NullPointerException("packet status");
        }
        if (null == body) {
            throw new NullPointerException("packet body");
        }
        this.session = lSession;
        this.action = mtAction;
        this.status = psState;
        this.version = version;
        this.body = body;
    }

    public final MessageType getAction() {
        return action;
    }

    public final PresenceState getStatus() {
        return status;
    }

    public final long getSession() {
        return session;
    }

    public final int getVersion() {
        return version;
    }

    final String getString(int key) {
        return body.getStringOrNull(key);
    }

    /**
     * True when any pair has the key; a value can never be null, so a pair with an empty string
     * still counts.
     */
    final boolean hasKey(int keyNick) {
        return body.hasPair(keyNick);
    }

    /**
     * Throws TransportException when the key is absent, unlike getString, which returns null.
     */
    final String getRequiredString(int key) throws TransportException {
        return body.getString(key);
    }

    final int getRequiredInt(int key) throws TransportException {
        return body.getInt(key);
    }

    /**
     * Returns the default both when the key is absent and when its value is not a valid int.
     */
    final int getIntOrDefault(int intStatus, int iDefault) {
        return body.getIntOrDefaultValue(intStatus, iDefault);
    }

    /**
     * Sum of key digits and value characters over all pairs, with no separator bytes counted.
     */
    final int getBodyLength() {
        return body.getTotalLength();
    }

    final Enumeration<PacketPair> getPairs() {
        return body.enumerate();
    }

    final int getPairCount() {
        return body.size();
    }

    @Override
    public String toString() {
        return "action=" + action +
               ", ver=" + version +
               ", status=" + status +
               ", session=" + session +
               ", pairs: \n" + body;
    }

    static final PacketPairs createPairList(int capacity) {
        return new PacketPairs(capacity);
    }

    /**
     * Growable ordered list; the capacity passed in is only a hint.
     */
    static final class PacketPairs {
        private final ArrayList<PacketPair> pairs;
        public PacketPairs(int iCapacity) {
            pairs = new ArrayList<PacketPair>(iCapacity);
        }

        @Override
        public String toString() {
            return DbgEx.toString(null, pairs, 1);
        }

        /**
         * Every typed add method ends here, appending at the end so pairs keep the order in which
         * they were written.
         */
        void addPair(int iKey, String sValue) {
            ((ArrayList) pairs).add(new PacketPair(iKey, sValue));
        }

        void addIntPair(int iKey, int iValue) {
            addPair(iKey, String.valueOf(iValue));
        }

        void addLongPair(int iKey, long lValue) {
            addPair(iKey, String.valueOf(lValue));
        }

        /**
         * Encodes true as "1" and false as "0", both of which getBooleanValueOr reads back.
         */
        void addBooleanPair(int iKey, boolean fValue) {
            addPair(iKey, fValue ? "1" : "0");
        }

        /**
         * Writes only the username. For keys 7 and 5, a non-YIM protocol also appends key 241 with
         * the protocol code right after, so one call can add two pairs.
         */
        void addUidPair(int iKey, UserUid uidIdentity) {
            addPair(iKey, uidIdentity.getUsername());
            if ((iKey == 7) || (iKey == 5)) {
                EIMUidService prot = uidIdentity.getProtocol();
                if (prot != EIMUidService.YIM) {
                    addIntPair(241, IdentityManager.codeForProtocol(prot));
                }
            }
        }

        void addGroupPair(int iKey, UidGroup group) {
            addPair(iKey, group.getName());
        }

        void addStatusPair(int iKey, ConferenceUid confuid) {
            addPair(iKey, confuid.getName());
        }

        void addUrlPair(int iKey, URL urlValue) {
            addPair(iKey, urlValue.toExternalForm());
        }

        int size() {
            return pairs.size();
        }

        /**
         * Linear scan from the start, so when a key is repeated only its first pair is ever found.
         */
        private PacketPair findPair(int iKey) {
            for (int i = 0; i < pairs.size(); ++i) {
                PacketPair pair = (PacketPair) ((ArrayList) pairs).get(i);
                if (pair.getKey() == iKey) {
                    return pair;
                }
            }
            return null;
        }

        private PacketPair getPair(int iKey) throws TransportException {
            PacketPair pair = findPair(iKey);
            if (null == pair) {
                throw new TransportException("Cannot find key: " + iKey + " in " + this);
            }
            return pair;
        }

        private String getStringOrNull(int iKey) {
            PacketPair pair = findPair(iKey);
            if (null != pair) {
                return pair.getValue();
            } else {
                return null;
            }
        }

        private String getString(int iKey) throws TransportException {
            return getPair(iKey).getValue();
        }

        private boolean hasPair(int iKey) {
            return null != getStringOrNull(iKey);
        }

        /**
         * Enumerates the live list in insertion order.
         */
        private Enumeration<PacketPair> enumerate() {
            return Collections.enumeration(pairs);
        }

        /**
         * Example: pairs 302=240 and 7=abc give 3+3 plus 1+3, a total of 10.
         */
        private int getTotalLength() {
            int iLen = 0;
            for (int i = 0; i < pairs.size(); ++i) {
                PacketPair pair = (PacketPair) ((ArrayList) pairs).get(i);
                iLen += pair.getEncodedLength();
            }
            return iLen;
        }

        private int getInt(int iKey) throws TransportException {
            return getPair(iKey).getIntValue();
        }

        private int getIntOrDefaultValue(int iKey, int iDefault) {
            PacketPair pair = findPair(iKey);
            if (null != pair) {
                return pair.getIntValueOr(iDefault);
            }
            return iDefault;
        }
    }

    static final class PacketPair {
        private final int key;
        private final String value;
        private String keyText;

        /**
         * Null values are refused here, so every add method fails on a null string, such as a
         * group whose name is null.
         */
        private PacketPair(int iKey, String sValue) throws NullPointerException {
            if (null == sValue) {
                throw new NullPointerException("packet value");
            }
            this.key = iKey;
            this.value = sValue;
        }

        int getKey() {
            return key;
        }

        String getValue() {
            return value;
        }

        /**
         * Throws TransportException wrapping the parse failure. Integer.parseInt accepts a leading
         * sign, so "-3" parses.
         */
        int getIntValue() throws TransportException {
            try {
                return Integer.parseInt(getValue());
            } catch (NumberFormatException e) {
                throw new TransportException("Cannot parse properly key " + key + " from packet " + this, e);
            }
        }

        /**
         * Example: "12" gives 12, while "x" logs a warning and gives the default. Callers pass
         * their current value, so a bad pair changes nothing.
         */
        int getIntValueOr(int iDeafult) {
            int iValue = iDeafult;
            try {
                iValue = Integer.parseInt(getValue());
            } catch (NumberFormatException e) {
                log.traceWarn(LogModule.YIM_PROTO, "Cannot parse properly int value of pair " + this + " because of " + e);
            }
            return iValue;
        }

        /**
         * Same as getIntValueOr, but for long values.
         */
        long getLongValueOr(long lDefault) {
            long lValue = lDefault;
            try {
                lValue = Long.parseLong(getValue());
            } catch (NumberFormatException e) {
                log.traceWarn(LogModule.YIM_PROTO, "Cannot parse properly long value of pair " + this + " because of " + e);
            }
            return lValue;
        }

        /**
         * Exact, case-sensitive match: "true" or "1" gives true, and "false" or "0" gives false.
         * Anything else, including "TRUE", keeps the default and logs a warning.
         */
        boolean getBooleanValueOr(boolean fDefault) {
            boolean fValue = fDefault;
            String sValue = getValue();
            if ((0 == "true".compareTo(sValue)) || ("1".equals(sValue))) {
                fValue = true;
            } else {
                if ((0 == "false".compareTo(sValue)) || ("0".equals(sValue))) {
                    fValue = false;
                } else {
                    log.traceWarn(LogModule.YIM_PROTO, "Cannot parse properly boolean value of pair " + this);
                }
            }
            return fValue;
        }

        @Override
        public String toString() {
            return String.valueOf(key) + '=' + value;
        }


        /**
         * Decimal text of the key, built on first use and then cached for getEncodedLength.
         */
        public String getKeyText() {
            if (null == keyText) {
                keyText = String.valueOf(key);
            }
            return keyText;
        }

        private int getEncodedLength() {
            return getKeyText().length() + getValue().length();
        }
    }
}

/*
 * Builds and validates the user, group and conference ids for one signed-in account and tracks
 * which user ids count as the account's own. The constructor fixes the login id from the client
 * identification and seeds the owner set with it; setMainUid later replaces that set with a main
 * id plus its linked ids. Parsing methods turn strings and numeric protocol codes into UserUid
 * values and map any owner id back to the login id. Static helpers translate between services and
 * codes through one shared table. Readers and the writer of the owner set all synchronize on the
 * set itself.
 */
package com.zalrelix.eim.service.session;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.EIMUidService;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.EIMClientIdent;
import com.zalrelix.eim.model.StatusMessage;
import com.zalrelix.eim.model.UidGroup;
import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.model.conference.ConferenceUid;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class IdentityManager extends com.zalrelix.eim.model.EIMObjectFactory {

    private static final EIMLogger LOG = EIMLogger.getInstance();
    /**
     * This flag only gates the info trace in normalizeOwner; owner ids are normalized whether or
     * not it is set, and its value is read once when the class loads.
     */
    private static final boolean NORMALIZE_OWNERS = LOG.canLog(EIMLogger.LogModule.YIM);

    private static final int MAX_GROUP_NAME_LENGTH = 160;
    private static final int USERNAME_KIND = 1;
    private static final int NICKNAME_KIND = 2;

    /**
     * protocolForCode and codeForProtocol translate through PROTOCOL_CODES, so each code must stay
     * unique; otherwise protocolForCode returns whichever matching entry the hash map iterates
     * first.
     */
    private static final int YIM_PROTOCOL_CODE = 0x00;
    private static final int LCS_PROTOCOL_CODE = 0x01;
    private static final int MSN_PROTOCOL_CODE = 0x02;

    private static final int LST_PROTOCOL_CODE = 0x09;
    
    private static final int PINGBOX_PROTOCOL_CODE = 0x64;
    
    private static final int DEFAULT_PROTOCOL_CODE = YIM_PROTOCOL_CODE;

    /**
     * Both public aliases resolve to the same MSN code.
     */
    public static final int PUBLIC_MSN_PROTOCOL_CODE = MSN_PROTOCOL_CODE;
    public static final int EXPORTED_MSN_PROTOCOL_CODE = MSN_PROTOCOL_CODE;

    /**
     * Filled once by the static block below and not changed afterwards; its key set is what
     * getSupportedProtocols exposes.
     */
    private static final Map<EIMUidService, Integer> PROTOCOL_CODES = new HashMap<EIMUidService, Integer>(0x04);

    static {
        PROTOCOL_CODES.put(EIMUidService.YIM, YIM_PROTOCOL_CODE);
        PROTOCOL_CODES.put(EIMUidService.MSN, MSN_PROTOCOL_CODE);
        PROTOCOL_CODES.put(EIMUidService.LST, LST_PROTOCOL_CODE);
        PROTOCOL_CODES.put(EIMUidService.LCS, LCS_PROTOCOL_CODE);
        PROTOCOL_CODES.put(EIMUidService.PINGBOX, PINGBOX_PROTOCOL_CODE);
    }

    private final EIMClientIdent identification;
    private final UserUid loginUid;
    private UserUid mainUid;
    /**
     * Ids treated as this account's own. The login id is always present, because the constructor
     * adds it and setMainUid adds it back.
     */
    private final Set<UserUid> ownerUids;
    {
        ownerUids = new HashSet<UserUid>(0);
    }

    public IdentityManager(EIMClientIdent identification) {
        if (null == identification) {
            throw new NullPointerException("identification");
        }

        // Any identification whose service value is not 40 is rejected, as is a login owner name
        // that does not parse to a YIM id.
        if (identification.getUidService() != 40) {
            throw new IllegalArgumentException("Invalid identification " + identification);
        }

        this.identification = identification;
        this.loginUid = createUidUser(identification.getNameOwner());
        if (this.loginUid.getProtocol() != EIMUidService.YIM) {
            throw new IllegalArgumentException("Invalid login owner UID " + this.loginUid);
        }

        // Until setMainUid runs, the main id is the login id and the owner set holds only that id.
        this.mainUid = this.loginUid;
        ((Set) this.ownerUids).add(this.loginUid);
    }

    public UserUid getLoginUid() {
        return loginUid;
    }

    /**
     * Purpose 1 selects the login id and purpose 2 the main id; any other value is logged as a
     * warning and falls back to the login id.
     */
    public UserUid getUidForPurpose(int purpose) {
        final UserUid uid;
        switch (purpose) {
            case 1:
                uid = loginUid;
                break;
            case 2:
                uid = mainUid;
                break;
            default:
                LOG.traceWarnFlagged(EIMLogger.LogModule.YIM, "Invalid purpose " + purpose, true);
                uid = loginUid;
                break;
        }
        return uid;
    }

    @Override
    public boolean isValidString(String value, int kind) {
        final String name;
        final boolean result;
        switch (kind) {
            case USERNAME_KIND:
                name = "username";
                result = (null != value) && (value.length() > 0);
                break;
            case NICKNAME_KIND:
                name = "nickname";
                result = (null != value) && (value.trim().length() > 0);
                break;
            case 3:
                name = "group";
                result = isLengthValid(value, MAX_GROUP_NAME_LENGTH);
                break;
            case 4:
                name = "conference";
                result = (null != value) && (value.trim().length() > 0);
                break;
            case 5:
                name = "alternative group name";
                result = (null == value) || (value.length() <= 0);
                break;
            default:
                name = "other";
                result = super.isValidString(value, kind);
                break;
        }
        if (false == result) {
            LOG.traceWarn(EIMLogger.LogModule.YIM, "Invalid " + name + ": '" + value + '\'');
        }
        return result;
    }

    public boolean isValidGroupName(String value) {
        return isValidString(value, 3);
    }

    public boolean isValidUsername(String value) {
        return isValidString(value, USERNAME_KIND);
    }

    /**
     * Returns the argument itself when it is already a UserUid; any other UidUser is logged and
     * rebuilt from its name through createUidUser.
     */
    public final UserUid toUidUser(UidUser uid) {
        if (null == uid) {
            throw new NullPointerException("uid");
        }

        final UserUid userUid;
        if (uid instanceof UserUid) {
            userUid = (UserUid) uid;
        } else {
            LOG.traceWarnFlagged(EIMLogger.LogModule.YIM, "Unexpected uid class: " + uid + " " + uid.getClass(), true);
            userUid = createUidUser(uid.getName());
        }
        return userUid;
    }

    @SuppressWarnings({ "unchecked" })
    public final Set<UserUid> toUidUsers(Set<UidUser> uids) {
        if (null == uids) {
            return null;
        }

        // Delegating with a null second set makes the result depend on uids alone, so an empty
        // input gives the shared empty set rather than a new set.
        return toUidUsers(uids, null);
    }

    /**
     * Merges both sets into one insertion-ordered set, converting each element with toUidUser;
     * duplicates collapse. It returns null only when both sets are null, and
     * Collections.emptySet() when both are empty. Example: uids {a, b} and other {b, c} give a set
     * sized for 4 holding a, b, c in that order.
     */
    public final Set<UserUid> toUidUsers(Set<UidUser> uids, Set<UidUser> other) {
        if ((null == uids) && (null == other)) {
            return null;
        }

        int size = 0x00;
        if (null != uids) {
            size += uids.size();
        }
        if (null != other) {
            size += other.size();
        }
        if (size <= 0) {
            return Collections.emptySet();
        }

        final Set result = new LinkedHashSet<UserUid>(size);
        if (null != uids) {
            for (final UidUser uid : (Set<UidUser>) (Set) uids) {
                result.add(toUidUser(uid));
            }
        }

        if (null != other) {
            for (final UidUser uid : (Set<UidUser>) (Set) other) {
                result.add(toUidUser(uid));
            }
        }
        return result;
    }

    @Override
    public UserUid createUidUser(String s) {
        // Returning UserUid means ids built by this factory pass toUidUser's instanceof check
        // without being rebuilt.
        validateString(s, USERNAME_KIND);
        return UserUid.fromString(s);
    }

    public UserUid parseUid(String value, EIMUidService service) throws UnknownPacketException {
        if (false == isValidString(value, USERNAME_KIND)) {
            throw new UnknownPacketException("Invalid username: " + value);
        }

        final UserUid result = UserUid.fromStringWithProtocol(value, service);
        // Only YIM ids are normalized: an id found in the owner set is replaced by the login id,
        // so every owner alias parses to the same value.
        return (EIMUidService.YIM == result.getProtocol()) ? normalizeOwner(result) : result;
    }

    /**
     * Never throws for bad input: an unknown protocol code or any parse failure is logged and
     * defaultUid is returned, which may be null.
     */
    public final UserUid parseUidOrDefault(String value, int protocol, UserUid defaultUid) {
        final EIMUidService uidService = protocolForCode(protocol);
        if (null == uidService) {
            LOG.traceWarn(EIMLogger.LogModule.YIM, "Invalid protocol: " + protocol);
        } else {
            try {
                return parseUid(value, uidService);
            } catch (Exception e) {
                LOG.traceWarnError(EIMLogger.LogModule.YIM, e);
            }
        }
        return defaultUid;
    }

    /**
     * Strict counterpart of parseUidOrDefault: an unknown code or an invalid name raises
     * UnknownPacketException.
     */
    public final UserUid parseUidForProtocol(String value, int protocol) throws UnknownPacketException {
        final EIMUidService uidService = protocolForCode(protocol);
        if (null == uidService) {
            throw new UnknownPacketException("Invalid protocol " + protocol);
        }
        return parseUid(value, uidService);
    }

    public boolean isLoginUid(UserUid uid) {
        return loginUid.equals(uid);
    }

    /**
     * Parses as YIM, then requires owner membership: a non-owner name raises
     * UnknownPacketException, and an owner name comes back as the login id.
     */
    public final UserUid parseOwnerUid(String value) throws UnknownPacketException {
        final UserUid result = parseUid(value, EIMUidService.YIM);
        checkOwnerUid(result);
        return result;
    }

    /**
     * Unlike parseOwnerUid, this does not require owner membership. Any valid YIM name is
     * returned, with owners mapped to the login id, and only parse failures fall back to
     * defaultUid.
     */
    public final UserUid parseOwnerUidOr(String value, UserUid defaultUid) {
        try {
            return parseUid(value, EIMUidService.YIM);
        } catch (Exception e) {
            LOG.traceWarnWithError(EIMLogger.LogModule.YIM, toString() + ": Invalid owner name " + value, e);
        }
        return defaultUid;
    }

    /**
     * Non-YIM ids are never owners; they are logged and answered false without taking the lock.
     */
    private boolean isOwnerUid(UserUid uidUser) {
        if (null == uidUser) {
            throw new NullPointerException("uidUser");
        }

        if (uidUser.getProtocol() != EIMUidService.YIM) {
            LOG.traceWarn(EIMLogger.LogModule.YIM, "Try to check for owner with invalid protocol " + uidUser);
            return false;
        }
        synchronized (ownerUids) {
            return ownerUids.contains(uidUser);
        }
    }

    private void checkOwnerUid(UserUid uidUser) throws UnknownPacketException {
        if (false == isOwnerUid(uidUser)) {
            throw new UnknownPacketException("Uid " + uidUser + " is not allowed owner identifications: " + this);
        }
    }

    /**
     * Maps any known owner identity to the login UID.
     */
    private UserUid normalizeOwner(UserUid uidUser) {
        // Owner aliases collapse to the login id; NORMALIZE_OWNERS only decides whether a changed
        // mapping is traced.
        if (true == isOwnerUid(uidUser)) {
            if (NORMALIZE_OWNERS) {
                if (false == uidUser.equals(loginUid)) {
                    LOG.traceInfo(EIMLogger.LogModule.YIM, "Normalize owner: " + uidUser + "->" + loginUid);
                }
            }
            return loginUid;
        }
        return uidUser;
    }

    @Override
    public UidGroup getDefaultUidGroup() {
        return UidGroupImpl.DEFAULT_GROUP;
    }

    @Override
    public UidGroup createGroup(String name, String label) {
        // The label argument is ignored; only the name is validated, as kind 3, and stored.
        validateString(name, 3);
        // ignore label
        return new UidGroupImpl(name);
    }

    public final UidGroup createUidGroupOr(String v, UidGroup defaultValue) {
        // An invalid name, which isValidGroupName logs, leaves the supplied default in place; that
        // default may be null.
        if (true == isValidGroupName(v)) {
            defaultValue = createUidGroup(v);
        }
        return defaultValue;
    }

    public String getMessageText(StatusMessage text) {
        return (null != text) ? text.getText() : null;
    }

    public StatusMessage parseMessageText(String text) {
        return StatusMessage.of(text, "plain");
    }

    @Override
    public ConferenceUid createUidConference() {
        // The name is the login name, a dash and the current epoch seconds; for example, login "u"
        // at 1234567890123 ms gives "u-1234567890". Two calls within the same second produce the
        // same name.
        return createUidConference(loginUid.getName() + '-' + (System.currentTimeMillis() / 1000L));
    }

    /**
     * Returns the protocols that have a protocol code.
     * 
     * @return unmodifiable set of supported protocols
     */
    public static final Set<EIMUidService> getSupportedProtocols() {
        // The view is backed by the table's key set, so it lists exactly the protocols in
        // PROTOCOL_CODES.
        return Collections.unmodifiableSet(PROTOCOL_CODES.keySet());
    }

    /**
     * Check that specified protocol is supported.
     * 
     * @param protocol
     *            checked protocol
     * @return {@code true} if protocol is supported
     */
    public static final boolean isSupportedProtocol(EIMUidService protocol) {
        if (null == protocol) {
            return false;
        }

        final boolean result = PROTOCOL_CODES.containsKey(protocol);
        if (false == result) {
            LOG.traceWarn(EIMLogger.LogModule.YIM, "Unsupported protocol: " + protocol);
        }
        return result;
    }

    private static final EIMUidService protocolForCode(int protocolCode) {
        // Linear search of the table by value; an unknown code is logged and null is returned, and
        // callers turn that into a default or an exception.
        for (final Map.Entry<EIMUidService, Integer> entry : PROTOCOL_CODES.entrySet()) {
            if (entry.getValue() == protocolCode) {
                return entry.getKey();
            }
        }
        LOG.traceWarnFlagged(EIMLogger.LogModule.YIM, "Unknown protocol: " + protocolCode, true);
        return null;
    }

    public static final int codeForProtocol(EIMUidService protocol) {
        // A null or unmapped protocol has no entry, so either one raises IllegalArgumentException.
        final Integer result = PROTOCOL_CODES.get(protocol);

        if (null == result) {
            throw new IllegalArgumentException("Unsupported protocol: " + protocol);
        }
        return result;
    }

    /**
     * Both fallback codes are the YIM code, 0.
     */
    public final int getFallbackProtocolCode() {
        return DEFAULT_PROTOCOL_CODE;
    }

    public final int getFallbackGroupCode() {
        return YIM_PROTOCOL_CODE;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(0x20);

        sb.append(identification);
        // The login part is shown only when the parsed login name differs from the
        // identification's owner name, and the main part only after setMainUid chose a different
        // id.
        if (false == identification.getNameOwner().equals(loginUid.getName())) {
            sb.append(" [Login=").append(loginUid).append("]");
        }

        if (false == mainUid.equals(loginUid)) {
            sb.append(" [Main=").append(mainUid).append("]");
        }
        return sb.toString();
    }

    public void setMainUid(UserUid uidMain, Set listIdentify) {
        // Rebuilds the owner set under its lock: only YIM ids from listIdentify are kept, then the
        // main id and the login id are added if missing, so both remain owners. Example: list {A
        // (YIM), B (other protocol)} with main C yields owners {A, C, login}. The elements must be
        // UserUid, or the cast in the loop fails.
        if (null == uidMain) {
            throw new NullPointerException("uidMain");
        }

        if (null == listIdentify) {
            throw new NullPointerException("List Identify");
        }

        if (uidMain.getProtocol() != EIMUidService.YIM) {
            throw new IllegalArgumentException("Invalid main UID " + uidMain);
        }

        synchronized (ownerUids) {
            mainUid = uidMain;

            ownerUids.clear();

            for (UserUid id : (Set<UserUid>) listIdentify) {
                if (id.getProtocol() == EIMUidService.YIM) {
                    ((Set) ownerUids).add(id);
                } else {
                    LOG.traceWarn(EIMLogger.LogModule.YIM, "Invalid identify UID " + id);
                }
            }

            if (false == ownerUids.contains(uidMain)) {
                LOG.traceWarn(EIMLogger.LogModule.YIM, DbgEx.toString("Primary UID does not exists in list: " + uidMain, ownerUids, 0));
                ((Set) ownerUids).add(uidMain);
            }

            if (false == ownerUids.contains(loginUid)) {
                LOG.traceWarn(EIMLogger.LogModule.YIM, DbgEx.toString("Login UID does not exists in list: " + loginUid, ownerUids, 0));
                ((Set) ownerUids).add(loginUid);
            }
        }

    }

}

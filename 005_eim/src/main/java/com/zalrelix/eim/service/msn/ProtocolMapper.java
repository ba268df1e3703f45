/*
 * Static, stateless conversions between the MSN protocol layer's values and the client's generic
 * model: numeric contact types and EIMUidService, MSN list types and ContactListType, UserStatus
 * and EIMState, numeric error codes and Reason, alias keys and their property names, and Swing
 * text attributes and TextStyle. Unmatched input is mostly answered with null, a default or
 * Reason.UNKNOWN, sometimes with a log line, while toState and fromState throw
 * IllegalArgumentException instead. buildContactXml combines list membership with typeFromService
 * to render contact list payloads, and sanitize re-serialises a parsed Action with its payload
 * cleared.
 */
package com.zalrelix.eim.service.msn;

import com.zalrelix.eim.EIMUidService;
import com.zalrelix.eim.IMessage.Reason;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.ContactListType;
import com.zalrelix.eim.model.EIMState;
import com.zalrelix.eim.model.StyledMessage;
import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.service.msn.notification.TextStyle;

import java.awt.Color;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;

public class ProtocolMapper
{
    /**
     * Numeric contact type codes, written into the t attribute of contact XML; TYPE_DEFAULT is
     * read as MSN, but typeFromService returns it only for a non-null service it does not
     * recognise.
     */
    public static final int TYPE_DEFAULT = 0;
    public static final int TYPE_MSN = 1;
    public static final int TYPE_LCS = 2;
    public static final int TYPE_YIM = 32;

    /**
     * Both TYPE_DEFAULT and TYPE_MSN give MSN, so the mapping is not one-to-one: 0 becomes MSN,
     * and MSN maps back to 1, not 0. Any other unlisted number, such as 5, is logged and yields
     * null, so callers must handle a null service.
     */
    public static EIMUidService serviceFromType(final int type) {
        EIMUidService protocol = null;
        if (TYPE_MSN == type || TYPE_DEFAULT == type)
            protocol = EIMUidService.MSN;
        else if (TYPE_YIM == type)
            protocol = EIMUidService.YIM;
        else if (TYPE_LCS == type)
            protocol = EIMUidService.LCS;
        else
            EIMLogger.getInstance().traceInfo(EIMLogger.LogModule.MSN, "Invalid contact type: " +
                                              type);
        return protocol;
    }

    /**
     * A null service is treated as MSN and gives TYPE_MSN (1); an unrecognised non-null service is
     * logged and falls back to TYPE_DEFAULT (0).
     */
    public static int typeFromService(final EIMUidService service) {
        int type = TYPE_DEFAULT;
        if (null == service || EIMUidService.MSN == service)
            type = TYPE_MSN;
        else if (EIMUidService.YIM == service)
            type = TYPE_YIM;
        else if (EIMUidService.LCS == service)
            type = TYPE_LCS;
        else
            EIMLogger.getInstance().traceInfo(EIMLogger.LogModule.MSN, "Invalid protocol: " +
                                              service);
        return type;
    }

    /**
     * Only FORWARD, ALLOW and BLOCK have a counterpart; every other list type, and null (the
     * constant's equals is false for it), is logged and returns null, so callers must skip those
     * lists.
     */
    public static ContactListType toListType(final MsnListType listType) {
        ContactListType list;
        if (MsnListType.FORWARD.equals(listType))
            list = ContactListType.MAIN_TYPE;
        else if (MsnListType.ALLOW.equals(listType))
            list = ContactListType.PERMIT_TYPE;
        else if (MsnListType.BLOCK.equals(listType))
            list = ContactListType.DENY_TYPE;
        else {
            list = null;
            EIMLogger.getInstance().traceInfo(EIMLogger.LogModule.MSN, "Ignored list: " + listType);
        }
        return list;
    }

    /**
     * The inverse of toListType; listType must not be null, because isMain is called on it
     * directly. A list type that is none of main, permit or deny is logged as a warning and yields
     * null.
     */
    public static MsnListType toIgnoredList(final ContactListType listType) {
        MsnListType ignored;
        if (listType.isMain())
            ignored = MsnListType.FORWARD;
        else if (listType.isPermit())
            ignored = MsnListType.ALLOW;
        else if (listType.isDeny())
            ignored = MsnListType.BLOCK;
        else {
            ignored = null;
            EIMLogger.getInstance().traceWarn(EIMLogger.LogModule.MSN, "Unrecognized list: " + listType);
        }
        return ignored;
    }

    /**
     * Unlike the list mappings, an unmatched status throws IllegalArgumentException rather than
     * returning null; a null status throws NullPointerException from the equals call.
     */
    public static EIMState toState(final UserStatus status) {
        EIMState state;
        if (status.equals(UserStatus.ONLINE))
            state = EIMState.ONLINE;
        else if (status.equals(UserStatus.OFFLINE))
            state = EIMState.OFFLINE;
        else if (status.equals(UserStatus.AWAY))
            state = EIMState.AWAY;
        else if (status.equals(UserStatus.BE_RIGHT_BACK))
            state = EIMState.BRB;
        else if (status.equals(UserStatus.BUSY))
            state = EIMState.BUSY;
        else if (status.equals(UserStatus.HIDDEN))
            state = EIMState.INVISIBLE;
        else if (status.equals(UserStatus.IDLE))
            state = EIMState.IDLE;
        else if (status.equals(UserStatus.ON_THE_PHONE))
            state = EIMState.ONPHONE;
        else if (status.equals(UserStatus.OUT_TO_LUNCH))
            state = EIMState.ATLUNCH;
        else
            throw new IllegalArgumentException("status");
        return state;
    }

    /**
     * A lossy, many-to-one mapping onto the smaller UserStatus set: for example BRB and ATLUNCH
     * both become AWAY, so toState(fromState(BRB)) gives AWAY, not BRB. A null state throws
     * NullPointerException from the switch, and any state without a case throws
     * IllegalArgumentException.
     */
    public static UserStatus fromState(final EIMState state) {
        UserStatus status;
        switch (state) {
        case ONLINE:
        case FREE_TO_CHAT:
            status = UserStatus.ONLINE;
            break;

        case ONPHONE:
        case AWAY:
        case CUSTOM_AWAY:
        case NA:
        case NOT_AT_DESK:
        case NOT_AT_HOME:
        case NOT_IN_OFFICE:
        case ON_VACATION:
        case STEPPED_OUT:
        case ATLUNCH:
        case BRB:
            status = UserStatus.AWAY;
            break;

        case BUSY:
        case OCCUPIED:
        case DND:
            status = UserStatus.BUSY;
            break;

        case OFFLINE:
            status = UserStatus.OFFLINE;
            break;

        case INVISIBLE:
            status = UserStatus.HIDDEN;
            break;

        case IDLE:
            status = UserStatus.IDLE;
            break;

        default:
            throw new IllegalArgumentException("state");
        }
        return status;
    }

    /**
     * Several codes share one Reason, and CONN_SERVER_IS_BUSY is reached both from 600 and from
     * the 910 group, so the code cannot be recovered from the result. Any code without a case,
     * including 0 or a negative number, yields Reason.UNKNOWN, never null.
     */
    public static Reason reasonFromCode(final int code) {
        Reason reason;
        switch (code) {
        case 200:
        case 715:
        case 731:
            reason = Reason.PROTOCOL_INVALID_SYNTAX;
            break;

        case 300:
            reason = Reason.PROTOCOL_REQUIRED_FIELD_MISSING;
            break;

        case 201:
        case 710:
            reason = Reason.PROTOCOL_INVALID_PARAMETER;
            break;

        case 205:
        case 208:
            reason = Reason.CL_INVALID_USER;
            break;

        case 206:
            reason = Reason.LOGIN_DOMAIN_NAME_MISSING;
            break;

        case 207:
            reason = Reason.LOGIN_ALREADY;
            break;

        case 209:
            reason = Reason.CL_NICKNAME_CHANGE_ILLEGAL;
            break;

        case 210:
            reason = Reason.CL_USER_LIST_FULL;
            break;

        case 213:
            reason = Reason.CL_USER_ALREADY_OR_NOT_IN_GROUP;
            break;

        case 215:
            reason = Reason.CL_USER_ALREADY_ON_LIST;
            break;

        case 403:
            reason = Reason.CL_CONTACT_LIST_ERROR;
            break;

        case 216:
            reason = Reason.CL_USER_NOT_ON_LIST;
            break;

        case 217:
            reason = Reason.CL_USER_NOT_ONLINE;
            break;

        case 218:
            reason = Reason.PROTOCOL_ALREADY_IN_MODE;
            break;

        case 219:
            reason = Reason.CL_USER_IS_IN_THE_OPPOSITE_LIST;
            break;

        case 223:
            reason = Reason.CL_TOO_MANY_GROUPS;
            break;

        case 224:
        case 231:
            reason = Reason.CL_INVALID_GROUP;
            break;

        case 225:
            reason = Reason.CL_USER_NOT_IN_GROUP;
            break;

        case 227:
            reason = Reason.CL_GROUP_NOT_EMPTY;
            break;

        case 229:
            reason = Reason.CL_GROUP_NAME_TOO_LONG;
            break;

        case 230:
            reason = Reason.CL_CANNOT_REMOVE_GROUP_ZERO;
            break;

        case 280:
        case 281:
            reason = Reason.CONN_SWITCHBOARD_FAILED;
            break;

        case 302:
            reason = Reason.CONN_NOT_LOGGED_IN;
            break;

        case 500:
            reason = Reason.CONN_INTERNAL_SERVER_ERROR;
            break;

        case 501:
            reason = Reason.CONN_DATABASE_SERVER_ERROR;
            break;

        case 502:
            reason = Reason.PROTOCOL_COMMAND_DISABLED;
            break;

        case 510:
            reason = Reason.CONN_FILE_OPERATION_FAILED;
            break;

        case 520:
            reason = Reason.CONN_MEMORY_ALLOCATION_FAILED;
            break;

        case 540:
            reason = Reason.PROTOCOL_CHALLENGE_RESPONSE_FAILED;
            break;

        case 600:
            reason = Reason.CONN_SERVER_IS_BUSY;
            break;

        case 601:
        case 605:
        case 914:
        case 915:
        case 916:
            reason = Reason.CONN_SERVER_UNAVAILABLE;
            break;

        case 602:
            reason = Reason.CONN_NAMESERVER_IS_DOWN;
            break;

        case 603:
            reason = Reason.CONN_DATABASE_CONNECTION_FAILED;
            break;

        case 604:
            reason = Reason.CONN_SERVER_IS_GOING_DOWN;
            break;

        case 707:
            reason = Reason.CONN_COULD_NOT_CREATE_CONNECTION;
            break;

        case 711:
            reason = Reason.CONN_WRITE_IS_BLOCKING;
            break;

        case 712:
            reason = Reason.CONN_SESSION_IS_OVERLOADED;
            break;

        case 713:
            reason = Reason.PROTOCOL_CALLING_TOO_RAPIDLY;
            break;

        case 714:
            reason = Reason.CONN_TOO_MANY_SESSIONS;
            break;

        case 717:
            reason = Reason.CONN_BAD_FRIEND_FILE;
            break;

        case 800:
            reason = Reason.PROTOCOL_CHANGING_TOO_RAPIDLY;
            break;

        case 910:
        case 912:
        case 918:
        case 919:
        case 921:
        case 922:
            reason = Reason.CONN_SERVER_IS_BUSY;
            break;

        case 911:
        case 917:
            reason = Reason.LOGIN_PASSWORD;
            break;

        case 913:
            reason = Reason.PROTOCOL_NOT_ALLOWED_WHEN_HIDING;
            break;

        case 920:
            reason = Reason.CL_NOT_ACCEPTING_NEW_USER;
            break;

        case 923:
            reason = Reason.PROTOCOL_KIDS_PASSPORT_WITHOUT_PARENTAL_CONSENT;
            break;

        case 924:
            reason = Reason.PROTOCOL_PASSPORT_ACCOUNT_NOT_YET_VERIFIED;
            break;

        case 928:
            reason = Reason.LOGIN_BAD_TICKET;
            break;

        default:
            reason = Reason.UNKNOWN;
            break;
        }
        return reason;
    }

    /**
     * Maps four alias keys to their property names; any other key, including null, yields null.
     */
    public static String aliasKey(final AliasKey key) {
        String alias;
        if (AliasKey.NAME_ALIAS.equals(key))
            alias = "StrNameAlias";
        else if (AliasKey.PHONE_HOME.equals(key))
            alias = "StrPhoneHome";
        else if (AliasKey.PHONE_MOBILE.equals(key))
            alias = "StrPhoneMobile";
        else if (AliasKey.PHONE_WORK.equals(key))
            alias = "StrPhoneWork";
        else
            alias = null;

        return alias;
    }

    /**
     * Exact inverse of aliasKey for the four names; matching is case-sensitive, and an unknown
     * name or null yields null.
     */
    public static AliasKey aliasFromKey(final String key) {
        AliasKey alias;
        if ("StrNameAlias".equals(key))
            alias = AliasKey.NAME_ALIAS;
        else if ("StrPhoneHome".equals(key))
            alias = AliasKey.PHONE_HOME;
        else if ("StrPhoneMobile".equals(key))
            alias = AliasKey.PHONE_MOBILE;
        else if ("StrPhoneWork".equals(key))
            alias = AliasKey.PHONE_WORK;
        else
            alias = null;
        return alias;
    }

    /**
     * The text is copied unconditionally, while font family and foreground colour are copied only
     * when the attribute set holds them, so TextStyle keeps its own defaults for those. The
     * boolean flags come from StyleConstants helpers, which give false when the attribute is
     * absent.
     */
    public static TextStyle toTextStyle(final StyledMessage message) {
        final AttributeSet attributes = message.getAttributes();
        final TextStyle textStyle = new TextStyle();
        textStyle.setText(message.getText());
        textStyle.setBold(StyleConstants.isBold(attributes));
        // Assumes the font family attribute is stored as a String; a value of another type would
        // fail the cast.
        final String font = (String) attributes.getAttribute(StyleConstants.FontFamily);
        if (null != font)
            textStyle.setFontFamily(font);
        final Color color = (Color) attributes.getAttribute(StyleConstants.Foreground);
        // The colour is stored as the packed int from Color.getRGB, with alpha in the top byte and
        // red, green and blue below it.
        if (null != color)
            textStyle.setForeground(color.getRGB());
        textStyle.setItalic(StyleConstants.isItalic(attributes));
        textStyle.setStrikeThrough(StyleConstants.isStrikeThrough(attributes));
        textStyle.setUnderline(StyleConstants.isUnderline(attributes));
        return textStyle;
    }

    /**
     * Emits one or more payload strings, and an empty list when no contact is on any of the three
     * lists. lists must hold entries for MAIN_TYPE, DENY_TYPE and PERMIT_TYPE, and each contact
     * must be a UserAddress, because both are used without checks.
     */
    public static List<String> buildContactXml(final Set<UidUser> contacts, final Map<ContactListType, Set<UidUser>> lists) {
        // Contacts are bucketed by the domain of their lower-cased uid; Hashtable iteration order
        // is unspecified, so domain order in the output can vary between runs.
        final Hashtable<String, Vector<UidUser>> categories = new Hashtable<String, Vector<UidUser>>();
        for (UidUser user : (Set<UidUser>) (Set) contacts) {
            final String domain = EmailDomains.getDomain(((UserAddress) user).getLowerUid());
            Vector<UidUser> category = categories.get(domain);
            if (category == null) {
                category = new Vector<UidUser>();
                categories.put(domain, category);
            }
            category.add(user);
        }

        final List<String> xml = new LinkedList<String>();
        final StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, Vector<UidUser>> contact : categories.entrySet()) {
            final String category = contact.getKey();
            boolean contactGroupStarted = false;
            for (UidUser user : contact.getValue()) {
                // The mask ORs FORWARD with at most one of BLOCK or ALLOW: a contact on main and
                // deny gets FORWARD|BLOCK, and one on main, deny and permit also gets
                // FORWARD|BLOCK, because deny is checked first.
                int listMask = 0x0;
                if (lists.get(ContactListType.MAIN_TYPE).contains(user))
                    listMask |= MsnListType.FORWARD.getValue();
                if (lists.get(ContactListType.DENY_TYPE).contains(user))
                    listMask |= MsnListType.BLOCK.getValue();
                else if (lists.get(ContactListType.PERMIT_TYPE).contains(user))
                    listMask |= MsnListType.ALLOW.getValue();
                // Contacts on none of the three lists are left out entirely, so a domain whose
                // contacts all have an empty mask produces no d element.
                if (0 == listMask)
                    continue;

                // An empty builder means a new payload, so the ml wrapper opens lazily on the
                // first emitted contact, both at the start and after each split.
                if (builder.length() == 0)
                    builder.append("<ml l=\"1\">");
                // The d element for the domain opens only once per payload, so contacts of the
                // same domain share one group until a split.
                if (!contactGroupStarted) {
                    builder.append("<d n=\"").append(category).append("\">");
                    contactGroupStarted = true;
                }
                builder.append("<c n=\"").append(EmailDomains.getLocalPart(((UserAddress) user).getLowerUid())).
                        append("\" l=\"").append(listMask).append("\" t=\"")
                        .append(typeFromService(((UserAddress) user).getProtocol())).append("\" />");
                // close the current payload once it grows too large and continue in a new one
                if (builder.length() > 7400) {
                    // The size check runs after the contact is appended, so a payload can exceed
                    // 7400 characters by one contact entry plus these closing tags.
                    builder.append("</d></ml>");
                    xml.add(builder.toString());
                    builder.setLength(0);
                    // Clearing the flag makes the next contact of the same domain reopen both ml
                    // and d in the new payload, and stops the closing step after the inner loop
                    // from adding a stray d end tag.
                    contactGroupStarted = false;
                }
            }
            // Closes the domain group but leaves ml open, so the next domain's d element continues
            // in the same payload.
            if (contactGroupStarted)
                builder.append("</d>");
        }
        // Completes the last, unsplit payload; when nothing was emitted, the builder is empty and
        // no payload is added.
        if (builder.length() > 0) {
            builder.append("</ml>");
            xml.add(builder.toString());
        }
        return xml;
    }

    /**
     * Returns null when Action.of yields null; otherwise clears the payload on the parsed action
     * and returns its string form.
     */
    public static String sanitize(final String message) {
        final Action action = Action.of(message);
        if (null == action)
            return null;
        action.setPayload(null);
        return action.toString();
    }

}

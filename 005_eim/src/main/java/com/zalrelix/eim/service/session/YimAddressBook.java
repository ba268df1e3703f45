/*
 * Translates contact details between EIMDetailsUser property maps and the address book server's
 * XML, in both directions. Outgoing, encodeCommand builds an <ab> document whose single <ct>
 * element carries an operation flag and the mapped details as attributes, while encodeContact
 * builds a <contact> document with details as child elements. Incoming, parseAddressBook checks
 * the result code and walks each <ct> through parseContactNodes and parseContactAttributes into a
 * uid-to-details map, and parseSingleContact reads one <contact> document. The ATTRIBUTE_NAMES
 * table, the nickname/alias swap and convertDate are shared by both directions. mergeDetails,
 * replaceAbFields and hasAbValue sort detail keys into AB, public and internal groups with the
 * same table.
 */
package com.zalrelix.eim.service.session;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.EIMUidService;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.EIMDetailsUser;
import com.zalrelix.eim.util.EIMManagerDate;
import com.zalrelix.eim.util.bimap.BiMap;
import com.zalrelix.eim.util.xml.XmlUtils;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Yahoo! Address book encoder and decoder
 */
final class YimAddressBook {

    /**
     * The three logging flags are read once, when the class is initialized, so later changes to
     * logger settings are not seen by this class.
     */
    private static final EIMLogger LOG = EIMLogger.getInstance();
    private static final boolean AB_LOG_ENABLED = LOG.canLogInfo(EIMLogger.LogModule.YIM_AB);
    private static final boolean DETAIL_LOG_ENABLED = LOG.getTagFlag("YimLogABDetails", false);

    private static final boolean DEBUG_FLAG = false;

    // ----------------------------------------------------------------------
    //							Parameter for XML
    // ----------------------------------------------------------------------
    // AB xml tag / parameter.
    private static final String TAG_ADDRESS_BOOK = "ab";
    /**
     * Root attribute holding the owner's username; written from the owner uid on encode and handed
     * to identity.parseOwnerUid on parse.
     */
    private static final String ATTR_KEY = "k";
    /**
     * Root result attribute checked by parseAddressBook before any contact is accepted.
     */
    private static final String ATTR_RESULT = "rs";
    private static final String RESULT_ERROR = "ERROR";
    private static final String RESULT_OK = "OK";
    private static final String ATTR_CC = "cc";
    /**
     * Value of the operation flag and of the cc attribute on encode; on parse, any other operation
     * value is only logged.
     */
    private static final String VALUE_TRUE = "1";

    // contact attribute.
    private static final String TAG_CONTACT = "ct";
    /**
     * Carries the contact's uid rather than a detail, so it is absent from ATTRIBUTE_NAMES and
     * handled separately by every parser.
     */
    private static final String ATTR_YIM_UID = "yi";
    private static final String ATTR_ID = "id";

    private static final String ATTR_FIRST_NAME = "fn";
    private static final String ATTR_LAST_NAME = "ln";
    private static final String ATTR_MIDDLE_NAME = "mn";
    private static final String ATTR_NICK_NAME = "nn";
    private static final String ATTR_TITLE = "ti";

    private static final String ATTR_PHONE_HOME = "hp";
    private static final String ATTR_PHONE_WORK = "wp";
    private static final String ATTR_PHONE_MOBILE = "mo";
    private static final String ATTR_EMAIL = "e0";
    private static final String ATTR_IM_MSN = "imm";
    private static final String ATTR_PHONE_PAGER = "pa";
    private static final String ATTR_PHONE_FAX = "fa";
    private static final String ATTR_PHONE_OTHER = "ot";

    // additional e-mails and URL
    private static final String ATTR_EMAIL2 = "e1";
    private static final String ATTR_EMAIL3 = "e2";
    private static final String ATTR_URL = "pu";

    // LCS ID
    private static final String ATTR_LCS_ID = "lcsid";

    // Sametime ID
    private static final String ATTR_IBM_ID = "ibmid";

    // address
    private static final String ATTR_ADDRESS_HOME = "ha";
    private static final String ATTR_CITY_HOME = "hc";
    private static final String ATTR_STATE_HOME = "hs";
    private static final String ATTR_ZIP_HOME = "hz";
    private static final String ATTR_COUNTRY_HOME = "hn";

    // work
    private static final String ATTR_COMPANY = "co";
    private static final String ATTR_ADDRESS_WORK = "wa";
    private static final String ATTR_CITY_WORK = "wc";
    private static final String ATTR_STATE_WORK = "ws";
    private static final String ATTR_ZIP_WORK = "wz";
    private static final String ATTR_COUNTRY_WORK = "wn";
    private static final String ATTR_URL_WORK = "wu";

    // another
    private static final String ATTR_BIRTHDAY = "bi";
    private static final String ATTR_ANNIVERSARY = "an";
    private static final String ATTR_COMMENT = "cm";
    private static final String ATTR_CUSTOM1 = "c1";
    private static final String ATTR_CUSTOM2 = "c2";
    private static final String ATTR_CUSTOM3 = "c3";
    private static final String ATTR_CUSTOM4 = "c4";

    // IM Address
    private static final String ATTR_IM_AIM = "ima";
    private static final String ATTR_IM_IRC = "imc";
    private static final String ATTR_IM_GTALK = "img";
    private static final String ATTR_IM_SKYPE = "imk";
    private static final String ATTR_IM_ICQ = "imq";
    private static final String ATTR_IM_QQ = "imqq";

    // contact operation.
    private static final String OP_EDIT = "e";	// edit
    private static final String OP_ADD = "a";	// add
    private static final String OP_DELETE = "d";	// delete

    /**
     * Of these, only ATTR_PR is mapped to a detail; the other four are listed in SKIP_KEYS and
     * dropped without a warning.
     */
    private static final String ATTR_PR = "pr";
    private static final String ATTR_AS = "as";
    private static final String ATTR_ES = "es";
    private static final String ATTR_CR = "cr";
    private static final String ATTR_MT = "mt";

    // Error tag / parameter.
    private static final String TAG_ERROR = "er";
    private static final String ATTR_MESSAGE = "ms";

    // contact attribute.
    private static final String ATTR_ERROR_MESSAGE = "ee";

    private static final String CONTACT_TAG = "contact";

    /**
     * buildCommandXml always emits these attributes, as empty strings when no detail supplied
     * them.
     */
    private static final String[] REQUIRED_ATTRS = { ATTR_FIRST_NAME, ATTR_LAST_NAME };
	
    /**
     * Map yim attributes to AB details.
     */
    private static final BiMap ATTRIBUTE_NAMES = new BiMap(45);
    static {
        ATTRIBUTE_NAMES.put(ATTR_ID, "StrInter2");

        // Name
        ATTRIBUTE_NAMES.put(ATTR_FIRST_NAME, "StrNameFirst");
        ATTRIBUTE_NAMES.put(ATTR_LAST_NAME, "StrNameLast");
        ATTRIBUTE_NAMES.put(ATTR_MIDDLE_NAME, "StrNameMiddle");
        // The nn attribute is the only wire slot for a name alias; mapDetailKey and createDetails
        // swap StrNameNick into and out of it for the login user.
        ATTRIBUTE_NAMES.put(ATTR_NICK_NAME, "StrNameAlias");
        // URL
        ATTRIBUTE_NAMES.put(ATTR_URL, "StrUrl");
        ATTRIBUTE_NAMES.put(ATTR_URL_WORK, "StrUrlWork");
        ATTRIBUTE_NAMES.put(ATTR_COMPANY, "StrCompany");
        ATTRIBUTE_NAMES.put(ATTR_TITLE, "StrTitle");

        // Phone
        ATTRIBUTE_NAMES.put(ATTR_PHONE_HOME, "StrPhoneHome");
        ATTRIBUTE_NAMES.put(ATTR_PHONE_WORK, "StrPhoneWork");
        ATTRIBUTE_NAMES.put(ATTR_PHONE_MOBILE, "StrPhoneMobile");
        ATTRIBUTE_NAMES.put(ATTR_PHONE_PAGER, "StrPhonePager");
        ATTRIBUTE_NAMES.put(ATTR_PHONE_FAX, "StrPhoneFax");
        ATTRIBUTE_NAMES.put(ATTR_PHONE_OTHER, "StrPhoneOther");

        // Mail
        ATTRIBUTE_NAMES.put(ATTR_EMAIL, "StrEmail");
        ATTRIBUTE_NAMES.put(ATTR_EMAIL2, "StrEmail2");
        ATTRIBUTE_NAMES.put(ATTR_EMAIL3, "StrEmail3");

        // Address
        ATTRIBUTE_NAMES.put(ATTR_ADDRESS_HOME, "StrAddressHome");
        ATTRIBUTE_NAMES.put(ATTR_CITY_HOME, "StrCityHome");
        ATTRIBUTE_NAMES.put(ATTR_STATE_HOME, "StrStateHome");
        ATTRIBUTE_NAMES.put(ATTR_ZIP_HOME, "StrZipHome");
        ATTRIBUTE_NAMES.put(ATTR_COUNTRY_HOME, "StrCountryHome");
        // work
        ATTRIBUTE_NAMES.put(ATTR_ADDRESS_WORK, "StrAddressWork");
        ATTRIBUTE_NAMES.put(ATTR_CITY_WORK, "StrCityWork");
        ATTRIBUTE_NAMES.put(ATTR_STATE_WORK, "StrStateWork");
        ATTRIBUTE_NAMES.put(ATTR_ZIP_WORK, "StrZipWork");
        ATTRIBUTE_NAMES.put(ATTR_COUNTRY_WORK, "StrCountryWork");
	

        // Both date detail names start with "StrDate", which is what makes convertDate reformat
        // their values.
        ATTRIBUTE_NAMES.put(ATTR_BIRTHDAY, "StrDateBirthday");
        ATTRIBUTE_NAMES.put(ATTR_ANNIVERSARY, "StrDateAnniversary");
        // Comment
        ATTRIBUTE_NAMES.put(ATTR_COMMENT, "StrComment");

        // Custom
        ATTRIBUTE_NAMES.put(ATTR_CUSTOM1, "StrInter3");

        // IM
        ATTRIBUTE_NAMES.put(ATTR_IM_MSN, "StrImMsn");
        // These two IM details, plus StrImMsn, double as fallback uids through EXTERNAL_UID_KEYS
        // when a contact has no yi attribute.
        ATTRIBUTE_NAMES.put(ATTR_LCS_ID, "StrImLsc");
        ATTRIBUTE_NAMES.put(ATTR_IBM_ID, "StrImSametime");

        ATTRIBUTE_NAMES.put(ATTR_IM_AIM, "StrImAim");
        ATTRIBUTE_NAMES.put(ATTR_IM_IRC, "StrImIrc");
        ATTRIBUTE_NAMES.put(ATTR_IM_GTALK, "StrImGtalk");
        ATTRIBUTE_NAMES.put(ATTR_IM_SKYPE, "StrImSkype");
        ATTRIBUTE_NAMES.put(ATTR_IM_ICQ, "StrImIcq");
        ATTRIBUTE_NAMES.put(ATTR_IM_QQ, "StrQq");
        ATTRIBUTE_NAMES.put(ATTR_PR, "StrInter4");
    }

    /**
     * Boolean flag put on every contact parsed from a full address book: TRUE normally, FALSE for
     * a delete. isAbKey accepts it, but mapDetailKey returns null for it, so it is never written
     * out.
     */
    private static final String KEY_IS_INTER6 = "IsInter6";

    private static final String KEY_INTER2 = "StrInter2";

    private static final String KEY_INTER4 = "StrInter4";

    private static final String KEY_INTER3 = "StrInter3";

    /**
     * Sent for null detail values and missing required attributes; mergeDetails treats a stored
     * empty string the same as an absent value.
     */
    private static final String EMPTY = "";

    /**
     * Wire attributes with no detail mapping that mapAttribute drops silently; any other unmapped
     * attribute is dropped with a warning.
     */
    private static final Set<String> SKIP_KEYS = new HashSet<String>(11);
    static {
        SKIP_KEYS.add(OP_EDIT);
        SKIP_KEYS.add(OP_ADD);
        SKIP_KEYS.add(OP_DELETE);
        SKIP_KEYS.add(ATTR_AS);
        SKIP_KEYS.add(ATTR_ES);
        SKIP_KEYS.add(ATTR_CR);
        SKIP_KEYS.add(ATTR_MT);
        SKIP_KEYS.add(ATTR_CUSTOM2);
        SKIP_KEYS.add(ATTR_CUSTOM3);
        SKIP_KEYS.add(ATTR_CUSTOM4);
        SKIP_KEYS.add("__InvalidSMS__");
    }


    /**
     * Attributes written on contact encoding, sorted for binary search.
     */
    private static final String[] SORTED_ATTRS = {
            ATTR_YIM_UID, ATTR_FIRST_NAME, ATTR_MIDDLE_NAME, ATTR_LAST_NAME, ATTR_EMAIL, ATTR_EMAIL2, ATTR_EMAIL3, ATTR_URL,
            ATTR_ADDRESS_HOME, ATTR_CITY_HOME, ATTR_STATE_HOME, ATTR_ZIP_HOME, ATTR_COUNTRY_HOME,
            ATTR_PHONE_HOME, ATTR_TITLE,
            ATTR_COMPANY, ATTR_ADDRESS_WORK, ATTR_CITY_WORK, ATTR_STATE_WORK, ATTR_ZIP_WORK, ATTR_COUNTRY_WORK,
            ATTR_PHONE_WORK, ATTR_URL_WORK,
            ATTR_PHONE_MOBILE, ATTR_PHONE_PAGER, ATTR_PHONE_FAX, ATTR_PHONE_OTHER,
            ATTR_BIRTHDAY
    };

    /**
     * Fallback uid sources, tried in this order; the first value that parses wins and is removed
     * from the contact's details.
     */
    private static final String[] EXTERNAL_UID_KEYS = {
        "StrImMsn", "StrImLsc", "StrImSametime"
    };
    static { Arrays.sort(SORTED_ATTRS); }


    /**
     * Details that are not public AB keys but still count as mergeable in hasAbValue.
     */
    private static final Set<String> INTERNAL_KEYS = new HashSet(1);
    static {
        INTERNAL_KEYS.add(KEY_INTER3);
    }

    /**
     * Yahoo! US date format.
     */
    private static final String DATE_FORMAT_US = "M/d/yyyy";

    /**
     * Holds the map given to the constructor itself; getContacts hands out this same object, so
     * changes by a caller show up here.
     */
    private final Map<UserUid, EIMDetailsUser> contacts;

    /**
     * Only parseAddressBook creates instances, always passing its LinkedHashMap, so iteration
     * follows document order.
     */
    private YimAddressBook(Map<UserUid, EIMDetailsUser> listContact) {
        if (null == listContact) throw new NullPointerException("listContact");
        this.contacts = listContact;
    }
     
    public int size() {  return contacts.size(); }
    
    /**
     * Get all of the contacts.
     * @return Map of &lt;UserUid, EIMDetailsUser&gt;
     */
    public Map<UserUid, EIMDetailsUser> getContacts() { return this.contacts; }

    /**
     * Looks up by UserUid equality; returns null for an unknown uid and throws for a null
     * argument.
     */
    public final EIMDetailsUser findDetails(UserUid uidUser)  throws NullPointerException {
        if (null == uidUser) throw new NullPointerException("uidUser");
        EIMDetailsUser ret = this.contacts.get(uidUser);
        return (null == ret) ? null : ret;
    }

    @Override
    public String toString() {
        // Sized at roughly 256 characters per contact; each entry prints its uid, then the
        // details' own toString(2).
        StringBuilder buf = new StringBuilder(size() * 256);
        buf.append("Count=").append(size()).append('\n');
        for (Map.Entry<UserUid, EIMDetailsUser> entry: contacts.entrySet()) {
            buf.append('\t').append(entry.getKey()).append(":\n");
            buf.append(entry.getValue().toString(2)).append('\n');
        }
        return buf.toString();
    }


    // ----------------------------------------------------------------------
    //							Yim XML
    // ----------------------------------------------------------------------
    /**
     * AB operations codes.
     */
    static enum Operation {

        /**
         * Edit user details.
         */
        Edit("e"),

        /**
         * Add user.
         */
        Add("a"),

        /**
         * Operation delete.
         */
        Delete("d");

        /**
         * Written as the attribute name of the operation flag, for example Edit yields e="1" on
         * the <ct> element.
         */
        private final String code;

        private Operation(String code) { this.code = code; }

        public String getCode() { return this.code; }
    }

    /**
     * Builds the command XML and returns it as UTF-8 bytes; every Java platform must support
     * UTF-8, so the catch only wraps an exception that cannot occur.
     */
    public static final byte[] encodeCommand(IdentityManager identity, UserUid uidContact, YimAddressBook.Operation command, EIMDetailsUser details)  throws TransportException {
        String xml = buildCommandXml(identity, uidContact, command, details);
        if (AB_LOG_ENABLED) LOG.traceInfo(EIMLogger.LogModule.YIM_AB, "Encode user details " + uidContact + ":\n" + details + ":\n" + xml);
        try { return xml.getBytes("UTF-8"); }
        catch (UnsupportedEncodingException  ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * The identity is consulted before anything is built; if uidContact is the login uid, the
     * entry is written under the owner uid from getUidForPurpose(2) instead. Exceptions other than
     * the two XML ones, such as protocolTag's IllegalArgumentException, pass through unwrapped.
     */
    private static final String buildCommandXml(IdentityManager identity, UserUid uidContact, YimAddressBook.Operation command, EIMDetailsUser details) throws TransportException {
        if (null == command) throw new NullPointerException("command");
        String operation = command.getCode();

        try {
            boolean self = identity.isLoginUid(uidContact);
            UserUid owner = identity.getUidForPurpose(2);
            // Details of the login user are stored under the owner uid.
            if (self) uidContact = owner;

            // Create & initialize AB document
            Element ab = XmlUtils.createRootElement(TAG_ADDRESS_BOOK);
            // The root identifies the owner, so the same owner username is sent whatever contact
            // is being changed.
            ab.setAttribute(ATTR_KEY, owner.getUsername());
            ab.setAttribute(ATTR_CC, VALUE_TRUE);

            // Add new contact
            Element xmlEntry = XmlUtils.appendElement(ab, TAG_CONTACT);
            // <contact> operation
            xmlEntry.setAttribute(operation, VALUE_TRUE);

            // add details to contact element
            for (Map.Entry<String, Object> entry : details.getListProp().entrySet()) {
                String key = entry.getKey();
                // Map YIM attribute
                String attr = mapDetailKey(self, key);
                // A null attribute means the key has no wire slot (or is a nickname/alias refused
                // for this user), so the detail is left out entirely.
                if (null != attr) {
                    // Set element
                    Object src = entry.getValue();
                    // Null value
                    if (null == src) {
                        // A null detail is sent as an empty attribute rather than omitted;
                        // mergeDetails produces such nulls when it clears public fields.
                        xmlEntry.setAttribute(attr, EMPTY);
                    } else if (src instanceof String) {
                        // Date details are converted to the wire pattern; if conversion fails
                        // convertDate returns null and the attribute is omitted.
                        String value = convertDate(key, (String)src, true);
                        if (null != value) xmlEntry.setAttribute(attr, value);
                    } else {
                        // Non-string values are not encoded, only logged.
                        if (AB_LOG_ENABLED) LOG.traceWarn(EIMLogger.LogModule.YIM_AB, "Invalid value type: " + ((null != src) ? DbgEx.toStringShortest(src.getClass()) + ":" + src : "null"));
                    }
                }
            }

            // add uid
            xmlEntry.setAttribute(protocolTag(uidContact), uidContact.getUsername());

            // Guarantees the first and last name attributes appear even when the details lack
            // them, sending each missing one as an empty string.
            for (String attr : REQUIRED_ATTRS) {
                if (xmlEntry.hasAttribute(attr))
                    continue;
                if (AB_LOG_ENABLED) LOG.traceWarn(EIMLogger.LogModule.YIM_AB, "Not defined obligatory AB attribute '" + attr + '\'');
                xmlEntry.setAttribute(attr, EMPTY); // obligatory attribute is sent empty
            }

            return XmlUtils.documentToString(ab.getOwnerDocument(), 2);
        } catch (SAXException ex) {
            throw new TransportException(ex);
        } catch (TransformerException ex) {
            throw new TransportException(ex);
        }
    }

    /**
     * Node names are compared case-insensitively, so <AB> and <ab> are both accepted.
     */
    private static final boolean hasNodeName(Node node, String name) { return name.equalsIgnoreCase(node.getNodeName()); }

    /**
     * Check for details field, which is stored in Yahoo! AB.<br/>
     */
    private static final boolean isAbKey(String key) {
        // A key counts as an AB key if it is a mapped detail name, or StrNameNick, or the IsInter6
        // flag; a null key throws NullPointerException.
        return (null != ATTRIBUTE_NAMES.getByKey2(key))
            || key.equals("StrNameNick") || key.equals(KEY_IS_INTER6);
    }

    /**
     * Narrows AB keys to those EIMDetailsUser reports as public; mergeDetails only takes updates
     * for these.
     */
    private static final boolean isPublicAbKey(String key) { return isAbKey(key) && EIMDetailsUser.isPublic(key); }

    /**
     * Check for public AB details or internal details stored in AB.
     */
    private static final boolean isMergeableKey(String key) { return isPublicAbKey(key) || INTERNAL_KEYS.contains(key); }

    /**
     * Map internal detail field to Yahoo! AB attribute.
     * @param self <code>true</code> if we works on login user (which cannot store it's nickname).
     * @param key EIMDetailsUser attribute name
     * @return Yahoo! attribute key or <code>null</code>
     */
    private static final String mapDetailKey(boolean self, String key) {
        // For the login user, StrNameNick is redirected to StrNameAlias and so to nn, while
        // StrNameAlias itself is refused. For other contacts StrNameNick is refused and
        // StrNameAlias maps normally. So nn carries the login user's nickname but a contact's
        // alias, the mirror of createDetails.
        if (key.equals("StrNameNick")) {
            if (false == self) {
                LOG.traceWarn(EIMLogger.LogModule.YIM_AB, "Cannot use nickname for a contact");
                return null;
            }
            key = "StrNameAlias";
        }
        else if (key.equals("StrNameAlias"))
        {
            if (true == self) {
                LOG.traceWarn(EIMLogger.LogModule.YIM_AB, "Cannot use nickname for a contact");
                return null;
            }
        }
        String attr = (String) ATTRIBUTE_NAMES.getByKey2(key);
        // IsInter6 is excluded from the warning because parsed details always carry it and it
        // never has a wire attribute.
        if (AB_LOG_ENABLED && (null == attr) && (false == key.equals(KEY_IS_INTER6)))
            LOG.traceWarn(EIMLogger.LogModule.YIM_AB, "Cannot map detail: " + key);
        return attr;
    }

    /**
     * Create details instance. For the login user the alias is stored as nickname.
     */
    private static final EIMDetailsUser createDetails(boolean self, Map<String, Object> entries) {
        // Mutates the given map: for the login user a parsed alias is moved to StrNameNick,
        // undoing mapDetailKey's redirection; the map is then handed to the new details.
        if (true == self) {
            Object alias = entries.remove("StrNameAlias");
            // Replace alias by nickname
            if (null != alias) entries.put("StrNameNick", alias);
        }
        return new EIMDetailsUser(entries);
    }

    /**
     * Parse complete address book.
     * @param identity (in) Yahoo! identity manager to parse username into uid and protocol
     * @param addressBook (in) XML string with address book
     * @param hideMyIfNoUid (in) warn if the login user is absent in AB
     * @return parsed address book instance
     * @throws SAXException in case of invalid format or parse error
     * @throws TransportException if AB returns error (including service error)
     */
    static final YimAddressBook parseAddressBook(IdentityManager identity, String addressBook, boolean hideMyIfNoUid) throws SAXException, TransportException {
        // Throws NullPointerException for a null string; surrounding whitespace is trimmed, and an
        // empty result is reported as a TransportException.
        if (AB_LOG_ENABLED) LOG.traceInfo(EIMLogger.LogModule.YIM_AB, "Parsing YAB ... : " + addressBook);

        YimAddressBook ret = null;
        String xml = addressBook.trim();
        if (xml.length() <= 0) throw new TransportException("Empty AB data");
        // parse
        Element docElem = XmlUtils.parseString(xml).getDocumentElement();
        if (hasNodeName(docElem, TAG_ADDRESS_BOOK)) {
            String uid = null;
            String rs = null;
            NamedNodeMap der = docElem.getAttributes();
            // Root attributes are matched case-insensitively; attributes other than the key and
            // result are ignored.
            for(int i=0; i < der.getLength(); i++) {
                Node node = der.item(i);
                String name = node.getNodeName();
                String value = node.getNodeValue();
                if (null == value) continue;
                if (ATTR_KEY.equalsIgnoreCase(name)) uid = value;
                else if (ATTR_RESULT.equalsIgnoreCase(name)) rs = value;
            }
            // Result handling: any case of "OK" continues; any case of "ERROR" parses the children
            // and then throws; other values starting with upper-case "ERROR", such as "ERROR-5",
            // throw an extended error; null or anything else, including "error-5", throws as
            // unknown.
            if (RESULT_OK.equalsIgnoreCase(rs)) {
                if (AB_LOG_ENABLED) LOG.traceInfo(EIMLogger.LogModule.YIM_AB, "Server returns OK on get of address book");
            }
            else if (RESULT_ERROR.equalsIgnoreCase(rs)) {
                // Parsing the children first lets an <er> element or a contact-level error throw
                // its own, more specific message before the generic one below.
                parseContactNodes(identity, docElem.getChildNodes());
                throw new TransportException("Server reports error on AB manipulation: " + rs);
            }
            else if ((null != rs) && rs.startsWith(RESULT_ERROR)) {
                throw new TransportException("Server reports extended error on AB manipulation: " + rs);
            }
            else throw new TransportException("Unknown AB result return from server: " + rs);

            // Parse owner uid (username)
            if ((null == uid) || !identity.isValidUsername(uid)) throw new SAXException("Cannot find valid owner name into: " + docElem);
            // Contacts are parsed before parseOwnerUid runs, and the login-uid lookup below runs
            // after it.
            Map contacts = parseContactNodes(identity, docElem.getChildNodes());
            identity.parseOwnerUid(uid);

            // Owner may be absent in AB
            if (hideMyIfNoUid && (null == contacts.get(identity.getLoginUid())))  {
                if (AB_LOG_ENABLED) LOG.traceWarn(EIMLogger.LogModule.YIM_AB, "Owner " + identity + " is not presented in AB: " + xml);
            }
            ret = new YimAddressBook(contacts);
            if (AB_LOG_ENABLED) LOG.traceInfo(EIMLogger.LogModule.YIM_AB, "Decoded AB: " + ret);
            return ret;
        }
        else throw new SAXException("Unknown root node tag: " + docElem);
    }

    // Parse <ct> and <er> tags.
    private static final Map parseContactNodes(IdentityManager identity, NodeList children) throws TransportException {
        // LinkedHashMap keeps document order; a later <ct> with the same uid replaces the earlier
        // details but keeps the first position. An <er> child aborts the whole parse, discarding
        // contacts already read, while whitespace text nodes are skipped.
        Map ret = new LinkedHashMap(children.getLength());
        for(int i=0; i < children.getLength(); i++) {
            Node node = children.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE) continue;
            if (hasNodeName(node, TAG_CONTACT)) parseContactAttributes(identity, node.getAttributes(), ret);
            else if (hasNodeName(node, TAG_ERROR))
                throw new TransportException("AB: Server returns error: " + getErrorMessage(node)); // XML portion
            else LOG.traceWarn(EIMLogger.LogModule.YIM_AB, "Unknown child node: " + node);
        }
        return ret;
    }

    // Parse contact details to AB listings
    // Create uid by contact name & parse contact attributes to details
    private static final void parseContactAttributes(IdentityManager identity, NamedNodeMap children, Map ret) throws TransportException {
        // Builds one contact's details from the attributes of a <ct> element and adds them to ret
        // under the parsed uid, or drops the contact if no uid can be found.
        UserUid uid = null;
        Map<String, Object> entries = new LinkedHashMap<String, Object>(children.getLength());
        // operation and error parameters
        String op = null, es = null, ee = null;
        for(int i=0; i < children.getLength(); i++) {
            Node node = children.item(i);
            // Lower-casing with a fixed locale makes "FN" match "fn" regardless of the default
            // locale's case rules.
            String key = node.getNodeName().toLowerCase(Locale.ENGLISH);
            String value = node.getNodeValue();
            if (null == value) continue;
            // A yi value that fails to parse is only logged; uid stays null and the external IM
            // fallback below gets a chance.
            if (key.equals(ATTR_YIM_UID)) {
                // Parse uid by YIM ID.
                try { uid = identity.parseUid(value, EIMUidService.YIM); }
                catch (Exception ex) { LOG.traceWarn(EIMLogger.LogModule.YIM_AB, "Invalid user name on parse: " + value + ": " + ex); }
            }
            else if (key.equals(OP_EDIT) || key.equals(OP_ADD) || key.equals(OP_DELETE)) {
                if (false == VALUE_TRUE.equals(value)) LOG.traceWarn(EIMLogger.LogModule.YIM_AB, "Unknown operation value " + key + '=' + value);
                op = key;
            }
            else if (key.equals(ATTR_ES)) es = value;
            else if (key.equals(ATTR_ERROR_MESSAGE)) ee = value;
            else {
                // Mapped attributes are stored under their detail names, with dates converted to
                // the internal pattern; unknown attributes and unparsable dates are dropped.
                String attr = mapAttribute(key);
                if (null != attr) {
                    value = convertDate(attr, value, false);
                    if (null != value) entries.put(attr, value);
                }
            }
        }
        // Throws when es is present and not "0", or when any ee is present: es="0" alone passes,
        // es="3" throws, and ee with no es also throws.
        if ((null != es) && !es.equals("0") || (null != ee)) throw new TransportException("Server reports contact error on AB manipulation: '" + ((null != es) ? es : "") + "' Message:" + ee);
        // The entries are already keyed by detail names here, which is why EXTERNAL_UID_KEYS holds
        // detail names rather than wire attributes. An entry whose value fails to parse is kept
        // and the next key is tried.
        if (null == uid) {
            // Parse uid from external uid attributes in fixed order
            for (int i=0; (i < EXTERNAL_UID_KEYS.length) && (null == uid); i++) {
                String kv = EXTERNAL_UID_KEYS[i];
                String v = (String)entries.get(kv);
                if (null != v) {
                    try {
                        uid = identity.parseUid(v, serviceForAttribute(kv));
                        entries.remove(kv);
                    }
                    catch (Exception ex) { LOG.traceWarn(EIMLogger.LogModule.YIM_AB, "Invalid external user name on parse: " + v + ": " + ex); }
                }
            }
        }
        if (null != uid) {
            // A deleted contact keeps no details except IsInter6=FALSE, so isInternalUser reports
            // false for it; any other contact is flagged TRUE.
            if (OP_DELETE.equals(op)) { entries.clear();  entries.put(KEY_IS_INTER6, Boolean.FALSE); }
            else entries.put(KEY_IS_INTER6, Boolean.TRUE);
            EIMDetailsUser details = createDetails(identity.isLoginUid(uid), entries);
            if (DETAIL_LOG_ENABLED) LOG.traceInfo(EIMLogger.LogModule.YIM_AB, "Parse details for " + uid + ":\n" + details);
            ret.put(uid, details);
        } else
        	if (AB_LOG_ENABLED) LOG.traceInfo(EIMLogger.LogModule.YIM_AB, DbgEx.toString("No uid for details: ", children, 0));
    }

    /**
     * Returns the ms attribute of the error element, or "Unknown" when it is missing.
     */
    private static final String getErrorMessage(Node node) { return XmlUtils.getAttribute(node.getAttributes(), ATTR_MESSAGE, "Unknown"); }

    // ----------------------------------------------------------------------
    //							Yim Details
    // ----------------------------------------------------------------------------------
    /**
     * Parse &lt;contact&gt; XML portion.<br/>
     * @param uid uid of the contact
     * @param identity identity manager
     * @param addressBook XML string with contact
     * @return parsed details
     */
    static final EIMDetailsUser parseSingleContact(UserUid uid, IdentityManager identity, String addressBook) throws SAXException, TransportException {
        // Parse
        if (addressBook.length() <= 0) throw new TransportException("Empty AB data");
        // Reads one <contact> whose details are child elements rather than attributes. Unlike
        // parseAddressBook, the text is not trimmed, a wrong root throws TransportException, and
        // no IsInter6 flag or error field is processed. A null string throws NullPointerException
        // before parsing.
        Element docElem = XmlUtils.parseString(addressBook).getDocumentElement();
        if (false == hasNodeName(docElem, CONTACT_TAG)) throw new TransportException("Invalid AB contact root node " + docElem);

        NodeList children = docElem.getChildNodes();
        Map<String, Object> entries = new LinkedHashMap<String, Object>(children.getLength());
        UserUid valuetemp = null;
        for (int i=0; i < children.getLength(); i++) {
            Node node = children.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE) continue;
            // Parse
            String tag = node.getNodeName().toLowerCase(Locale.ENGLISH).intern();
            // Elements without text are skipped, so they leave no entry rather than an empty one.
            String value = XmlUtils.getElementText((Element)node);
            if (null == value) continue;
            if (tag.equals(ATTR_YIM_UID)) {
                // Parse uid by YIM ID.
                try { valuetemp = identity.parseUid(value, EIMUidService.YIM); }
                catch (Exception ex) { LOG.traceWarn(EIMLogger.LogModule.YIM_AB, "Invalid user name on parse: " + value + ": " + ex); }
            }
            else {
                String attr = mapAttribute(tag);
                if (null != attr) {
                    value = convertDate(attr, value, false);
                    if (null != value) entries.put(attr, value);
                }
            }

        }
        // The result is always keyed to the uid argument; a different yi value in the XML is only
        // warned about, and only when logging is on.
        if (AB_LOG_ENABLED && (null != valuetemp) && (!uid.equals(valuetemp))) LOG.traceWarn(EIMLogger.LogModule.YIM_AB, "Receive update of incorrect user: " + uid + "!=" + valuetemp);
        boolean self = identity.isLoginUid(uid);

        EIMDetailsUser ret = createDetails(self, entries);
        if (DETAIL_LOG_ENABLED) LOG.traceInfo(EIMLogger.LogModule.YIM_AB, "Parse single details for " + uid + ":\n" + ret);
        return ret;
    }

    /**
     * Reverse lookup from wire attribute to detail name; returns null for unknown attributes,
     * warning unless they are in SKIP_KEYS.
     */
    private static final String mapAttribute(String key) {
        String attr = (String) ATTRIBUTE_NAMES.getByKey1(key);
        if (null == attr) {
            if (!SKIP_KEYS.contains(key) && AB_LOG_ENABLED) LOG.traceWarn(EIMLogger.LogModule.YIM_AB, "Unknown contact attribute: " + key);
        }
        return attr;
    }

    /**
     * Accepts only the three EXTERNAL_UID_KEYS; any other name throws, and the fallback loop's
     * catch turns that into a logged warning.
     */
    private static final EIMUidService serviceForAttribute(String attribute) throws IllegalArgumentException {
        EIMUidService service = null;
        if (attribute.equals("StrImMsn")) service = EIMUidService.MSN;
        else if (attribute.equals("StrImSametime")) service = EIMUidService.LST;
        else if (attribute.equals("StrImLsc")) service = EIMUidService.LCS;
        else throw new IllegalArgumentException("Unknown attribute: " + attribute);
        return service;
    }

    /**
     * Merge AB details.
     * @param currentDetails (in) current contact details, received from server
     * @param updateDetails (in) details to be updated
     * @param clearInternal (in) clear current public AB values
     * @param onlySet (in) set only values which are absent or empty
     * @return merged details
     */
    static final EIMDetailsUser mergeDetails(EIMDetailsUser currentDetails, EIMDetailsUser updateDetails, boolean clearInternal, boolean onlySet) {
        // Update AB fields
        if (currentDetails == updateDetails) throw new IllegalArgumentException("Cannot update with itself: " + currentDetails);
        // Only identity is checked above; two distinct but equal details are allowed. The result
        // keeps only AB keys with non-null values from the current details, so their non-AB keys
        // are dropped.
        Map<String, Object> currentProps = currentDetails.getListProp();
        Map<String, Object> updateProps = updateDetails.getListProp();

        // Copy AB fields, public ones are cleared on request
        Map<String, Object> newProps = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, Object> entry: currentProps.entrySet()) {
            String key = entry.getKey();
            if (false == isAbKey(key)) { LOG.traceWarn(EIMLogger.LogModule.YIM_AB, "Invalid key in entry: " + entry); continue; }
            Object value = entry.getValue();
            if (null == value) { LOG.traceWarn(EIMLogger.LogModule.YIM_AB, "Invalid entry: " + entry); continue; }
            // When clearInternal is true, public AB keys are kept but with a null value, while
            // non-public AB keys, such as IsInter6, keep theirs. Cleared keys that no update sets
            // stay null and are later sent as empty attributes by buildCommandXml.
            Object newValue = ((false == clearInternal) || (false == isPublicAbKey(key))) ? value : null;
            newProps.put(key, newValue);
            if (DETAIL_LOG_ENABLED) LOG.traceInfo(EIMLogger.LogModule.YIM_AB, "Old " + key + ' ' + value + ' ' + ((null != newValue) ? "+++" : "---"));
        }

        // Update public AB fields
        for (Map.Entry<String, Object> entry: updateProps.entrySet()) {
            String key = entry.getKey();
            // Only public AB keys are taken from the update; internal ones and non-AB keys are
            // logged and ignored.
            if (false == isPublicAbKey(key)) {
                if (AB_LOG_ENABLED) LOG.traceWarn(EIMLogger.LogModule.YIM_AB, "Try to merge internal detail: " + entry);
                continue;
            }
            Object value = entry.getValue();
            // New public value
            Object oldValue = newProps.get(key);
            // Set value if it is absent
            boolean set = false;
            // Example: current StrNameFirst="A", update "B". With onlySet false the result is "B";
            // with onlySet true it stays "A", unless clearInternal already nulled it, in which
            // case it becomes "B". A stored "" counts as absent too.
            if (false == onlySet) set = true;
            else set = (null == oldValue) || oldValue.equals(EMPTY);
            if (set) {
                // A null update value is stored as an empty string, so the merged field ends up
                // present but blank rather than missing.
                newProps.put(key, (null != value) ? value : EMPTY);
                if (DETAIL_LOG_ENABLED) LOG.traceInfo(EIMLogger.LogModule.YIM_AB, "Replace " + key + ": " + oldValue + "->" + value);
            } else if (DETAIL_LOG_ENABLED) LOG.traceInfo(EIMLogger.LogModule.YIM_AB, "NO Replace " + key + ": " + oldValue + "->" + value);
        }
        return new EIMDetailsUser(newProps);
    }

    /**
     * Replace only AB fields, needed for Yahoo! AB storage.
     * @param currentDetails
     * @param updateDetails
     * @return new instance
     * @throws IllegalArgumentException if contact & update details are same
     */
    static final EIMDetailsUser replaceAbFields(EIMDetailsUser currentDetails, EIMDetailsUser updateDetails) {
        if (currentDetails == updateDetails) throw new IllegalArgumentException("Cannot replace with itself: " + currentDetails);
        // The result is the current non-AB entries plus the update's AB entries; current AB
        // entries are discarded even when the update lacks them, and update values are copied as
        // is, nulls included.
        Map<String, Object> newProps = new LinkedHashMap<String, Object>(updateDetails.getCount() + 5);
        // Copy non-AB properties
        for (Map.Entry<String, Object> entry: currentDetails.getListProp().entrySet()) {
            // Skip AB fields
            String key = entry.getKey();
            if (false == isAbKey(key)) newProps.put(key, entry.getValue());
    	}
        // Update AB fields
        for (Map.Entry<String, Object> entry: updateDetails.getListProp().entrySet()) {
            String key = entry.getKey();
            if (false == isAbKey(key)) {
            	if (AB_LOG_ENABLED) LOG.traceWarn(EIMLogger.LogModule.YIM_AB, "Try to merge non-AB in detail: " + entry);
            	continue;
            }
	    newProps.put(key, entry.getValue());
    	}
        return new EIMDetailsUser(newProps);
    }

    /**
     * @param details (in) contact details
     * @return <code>true</code> if any mergeable entry has a non-empty value
     */
    static final boolean hasAbValue(EIMDetailsUser details) {
        // Only public AB keys and INTERNAL_KEYS are considered; details whose values there are all
        // null or "" give false.
        for (Map.Entry<String, Object> entry: details.getListProp().entrySet()) {
            String key = entry.getKey();
            if (false == isMergeableKey(key)) continue;
            Object value = entry.getValue();
            if ((null != value) && !EMPTY.equals(value)) return true;
        }
        return false;
    }

    /**
     * Determine if contact was parsed from Yahoo! AB.
     * @param details (in) contact details to analyze
     * @return <code>true</code> if contact was downloaded or updated from Yahoo!
     */
    static final boolean isInternalUser(EIMDetailsUser details) {
        // True only when the flag is present and TRUE; it is missing from single-contact parses
        // and FALSE for deleted contacts.
        Boolean flag = details.getPropBool(KEY_IS_INTER6);
        return (null != flag) && (true == flag.booleanValue());
    }

    /**
     * Unlike encodeCommand, returns the XML as a String rather than bytes.
     */
    public static final String encodeContact(IdentityManager identity, UserUid uidContact, EIMDetailsUser details)  throws TransportException {
        String xml = buildContactXml(identity, uidContact, details);
        if (AB_LOG_ENABLED) LOG.traceInfo(EIMLogger.LogModule.YIM_AB, "Encode user details " + uidContact + ":\n" + details + ":\n" + xml);
        return xml;
    }

    /**
     * Build &lt;contact&gt; XML with contact details as child elements.
     * @param identity identity manager
     * @param uidContact uid of the contact
     * @param details details to encode
     * @return XML string
     */
    private static final String buildContactXml(IdentityManager identity, UserUid uidContact, EIMDetailsUser details)  throws TransportException {
        // Writes a yi child with the contact's username first, whatever the uid's protocol, unlike
        // buildCommandXml which picks the tag with protocolTag.
        try {
            boolean self = identity.isLoginUid(uidContact);
            // Create & initialize AB document
            Element contact = XmlUtils.createRootElement("contact");
            XmlUtils.appendTextElement(contact, ATTR_YIM_UID, uidContact.getUsername());

            // add details to contact element
            for (Map.Entry<String, Object> entry : details.getListProp().entrySet()) {
                String key = entry.getKey();
                // Map YIM attribute
                String attr = mapDetailKey(self, key);
                if (null != attr) {
                    // Only listed attributes are written
                    int i = Arrays.binarySearch(SORTED_ATTRS, attr);
                    if ((i < 0) || (i >= SORTED_ATTRS.length)) continue;
                    // Set element
                    Object value = entry.getValue();
                    // A null value fails this test and is only logged, whereas buildCommandXml
                    // sends nulls as empty attributes.
                    if (value instanceof String) {
                        String temp = convertDate(key, (String)value, true);
                        if (null != temp) XmlUtils.appendTextElement(contact, attr, temp);
                    } else {
                        if (AB_LOG_ENABLED) LOG.traceWarn(EIMLogger.LogModule.YIM_AB, "Invalid value type: " + ((null != value) ? DbgEx.toStringShortest(value.getClass()) + ":" + value : "null"));
                    }
                }
            }
            return XmlUtils.documentToString(contact.getOwnerDocument(), 0);
        } catch (SAXException ex) {
            throw new TransportException(ex);
        } catch (TransformerException ex) {
            throw new TransportException(ex);
        }
    }

    /**
     * Weights of public AB details.
     * @return user attribute weights
     */
    public static final Map<String, Integer> getAttributeWeights() {
        // Map public AB details
        Map<String, Integer> details = new LinkedHashMap<String, Integer>(ATTRIBUTE_NAMES.size() + 1);
        // Each public AB detail gets weight 15, and the alias slot is split into StrNameNick 3 and
        // StrNameAlias 12, which again total 15. Entry order follows the key2 iteration order of
        // ATTRIBUTE_NAMES.
        Integer weight = 15;
        for (String key: (Set<String>)ATTRIBUTE_NAMES.getKeys2()) {
            if (false == isPublicAbKey(key)) continue;
            // Nickname 3, alias 12
            if (key.equals("StrNameAlias")) {
                details.put("StrNameNick", 3);
                details.put("StrNameAlias", 12);
            }
            else details.put(key, weight);
        }
        return details;
    }

    private static final String protocolTag(UserUid userid) {
        String ret;
        // Maps the uid's protocol to the attribute carrying its username: YIM to yi, MSN to imm,
        // LST to ibmid and LCS to lcsid; any other protocol throws IllegalArgumentException.
        switch (userid.getProtocol()) {
            case YIM: ret = ATTR_YIM_UID; break;
            case MSN: ret = ATTR_IM_MSN; break;
            case LST: ret = ATTR_IBM_ID; break;
            case LCS: ret = ATTR_LCS_ID; break;
            default: throw new IllegalArgumentException("Unknow protocol: " + userid);
        }
        return ret;
    }

    /**
     * Convert date attribute value between Yahoo! US date format and logical date format.
     * @param key logical name. Date presented only if name starts from "StrDate".
     * @param value date text
     * @param yahoo direction of conversion (<code>true</code>: logical date to Yahoo! US date)
     */
    private static final String convertDate(String key, String value, boolean yahoo) {
        String ret = value;
        // Only detail names starting with "StrDate" are touched; every other value is returned
        // unchanged. Callers pass detail names in both directions, never wire attributes.
        if (key.startsWith("StrDate")) {
            EIMManagerDate manager = EIMManagerDate.getInstance();
            try {
            	// Parse and format
                value = manager.formatDate(manager.parseDate(value, (yahoo) ? "dd-MM-yyyy HH:mm:ss:SSS" : DATE_FORMAT_US),
                        (yahoo) ? DATE_FORMAT_US : "dd-MM-yyyy HH:mm:ss:SSS");
                ret = value;
            }
            catch (Exception ex) {
                LOG.traceWarn(EIMLogger.LogModule.YIM_AB, "Invalid formatted date key=" + key + " value='" + value + "':" + ex);
                // Any parse or format failure yields null, and every caller then leaves the
                // attribute or entry out.
                ret = null;
            }
        }
        return ret;
    }
}

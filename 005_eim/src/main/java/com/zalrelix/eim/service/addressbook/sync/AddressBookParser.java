/*
 * A SAX handler builds the result as the parser walks the reply. Each start pushes the element's
 * unprefixed name onto a path, and at() matches the tail of that path to route each element. Group
 * and contact data collect in working objects, and each one is stored when its element closes. The
 * model only comes into being in endDocument, so getModel stays null until a parse reaches the
 * end. Call parse to get an instance; each call uses a new parser because the fields hold the
 * state of one reply.
 */
package com.zalrelix.eim.service.addressbook.sync;

import com.zalrelix.eim.model.AddressBookModel;
import com.zalrelix.eim.model.ContactListType;
import com.zalrelix.eim.model.EIMDetailsUser;
import com.zalrelix.eim.model.EIMUser;
import com.zalrelix.eim.model.UidGroup;
import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.service.msn.ContactManager;
import com.zalrelix.eim.service.msn.ProtocolMapper;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an ABFindAll reply in one pass: the groups and the messenger contacts of the address
 * book go into a model, on the main list, and the owner's CID is kept. The contacts are taken as
 * AddressBookSync.applyContacts takes them, without the membership lists, which
 * AddressBookSync applies to the model afterwards.
 */
public final class AddressBookParser extends DefaultHandler {

    private static final ContactManager factory = ContactManager.getInstance();

    /**
     * The default SAXParserFactory is not namespace-aware, so qName carries prefixes such as
     * "ab:Group"; only the part after the colon is stored.
     */
    private final List<String> path = new ArrayList<String>();
    /**
     * Cleared at every start and end tag, so only the text of leaf elements survives to
     * endElement.
     */
    private final StringBuilder text = new StringBuilder();

    /**
     * Each entry holds the name at index 0 and the id at index 1; either can stay null.
     */
    private final List<String[]> groups = new ArrayList<String[]>();
    private final List<Contact> contacts = new ArrayList<Contact>();
    /**
     * These are non-null only while inside a Group or Contact element; endElement uses them to
     * decide which branch gets a closing tag.
     */
    private String[] group;
    private Contact contact;
    private String annotationName;
    private String annotationValue;
    /**
     * Counts the ContactEmail elements of the current contact. It is 1 only inside the first, so
     * only that one's fields are kept.
     */
    private int contactEmails;

    private String ownerCid;
    private AddressBookModel model;

    private AddressBookParser() {
    }

    /**
     * @throws SAXException if the reply is not well-formed XML
     */
    static AddressBookParser parse(String xml) throws SAXException {
        AddressBookParser parser = new AddressBookParser();
        try {
            SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(xml)), parser);
        } catch (ParserConfigurationException e) {
            // Configuration and I/O failures are wrapped so that callers handle a single exception
            // type.
            throw new SAXException(e);
        } catch (IOException e) {
            throw new SAXException(e);
        }
        return parser;
    }

    String getOwnerCid() {
        return ownerCid;
    }

    AddressBookModel getModel() {
        return model;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // When there is no prefix, indexOf returns -1 and substring(0) keeps the whole name.
        path.add(qName.substring(qName.indexOf(':') + 1));
        text.setLength(0);
        if (at("groups", "Group")) {
            group = new String[2];
        } else if (at("contacts", "Contact")) {
            contact = new Contact();
            contactEmails = 0;
        } else if (null != contact && at("emails", "ContactEmail")) {
            contactEmails++;
        } else if (null != contact && at("annotations", "Annotation")) {
            annotationName = null;
            annotationValue = null;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        // An empty element gives null. Boolean.parseBoolean(null) is false, so an empty flag reads
        // as false.
        String value = text.length() == 0 ? null : text.toString();
        if (null != group) {
            if (at("Group", "groupId")) {
                group[1] = value;
            } else if (at("Group", "groupInfo", "name")) {
                group[0] = value;
            } else if (at("groups", "Group")) {
                // A group is stored only when its Group element closes, even if its name or id
                // never appeared.
                groups.add(group);
                group = null;
            }
        } else if (null != contact) {
            endContactElement(value);
        } else if (at("ab", "abInfo", "OwnerCID")) {
            ownerCid = value;
        }
        // The pop comes after dispatch so that at() still sees the closing element as current.
        path.remove(path.size() - 1);
        text.setLength(0);
    }

    private void endContactElement(String value) {
        if (at("Contact", "contactId")) {
            contact.id = value;
        } else if (at("contactInfo", "contactType")) {
            contact.type = value;
        } else if (at("contactInfo", "passportName")) {
            contact.passportName = value;
        } else if (at("contactInfo", "isMessengerUser")) {
            contact.messengerUser = Boolean.parseBoolean(value);
        } else if (at("contactInfo", "displayName")) {
            contact.displayName = value;
        } else if (at("contactInfo", "groupIds", "guid")) {
            contact.groupIds.add(value);
        } else if (at("Annotation", "Name")) {
            annotationName = value;
        } else if (at("Annotation", "Value")) {
            annotationValue = value;
        } else if (at("contactInfo", "annotations", "Annotation") && "AB.NickName".equals(annotationName)) {
            contact.alias = annotationValue;
        } else if (contactEmails == 1 && at("emails", "ContactEmail", "email")) {
            contact.email = value;
        } else if (contactEmails == 1 && at("emails", "ContactEmail", "isMessengerEnabled")) {
            contact.emailEnabled = Boolean.parseBoolean(value);
        } else if (at("contacts", "Contact")) {
            contacts.add(contact);
            contact = null;
        }
    }

    @Override
    public void endDocument() {
        model = new AddressBookModel();
        // the groups first, so that contacts listed before them still find their groups
        for (String[] item : groups) {
            // The trimmed id goes in as the second argument. addTo later matches contact group
            // guids against each group's getNameAlternative.
            model.addGroupEntry(ContactListType.MAIN_TYPE, factory.createUidGroup(item[0],
                    null == item[1] ? null : item[1].trim()));
        }
        for (Contact item : contacts) {
            item.addTo(model);
        }
    }

    /**
     * Whether the innermost open elements are the given ones, the last being the current one.
     */
    private boolean at(String... names) {
        // Example: with a path of [..., contacts, Contact] and names (contacts, Contact), the
        // offset points at the last two entries, which match. When more names are given than the
        // path holds, the offset is negative and the result is false.
        int offset = path.size() - names.length;
        return offset >= 0 && Arrays.asList(names).equals(path.subList(offset, path.size()));
    }

    /**
     * One Contact element of the reply.
     */
    private static final class Contact {
        String id;
        String type;
        String passportName;
        boolean messengerUser;
        String displayName;
        String alias;
        String email;
        boolean emailEnabled;
        final List<String> groupIds = new ArrayList<String>();

        void addTo(AddressBookModel model) {
            // the "me" contact is the user
            if ("me".equalsIgnoreCase(type) || null == id) {
                return;
            }
            String uid = passportName;
            // 1 is a passport account, 32 an e-mail address of another network
            int uidType = 1;
            if (null == uid) {
                // Example: with no passportName and an enabled email a@b, the uid is a@b with type
                // 32. If that email is not enabled, or absent, the contact is dropped.
                if (!emailEnabled || null == email) {
                    return;
                }
                uid = email;
                uidType = 32;
            } else if (!messengerUser) {
                return;
            }

            Map<String, String> details = new HashMap<String, String>();
            // The contact id is trimmed here, as the group ids are when matched; displayName may
            // be null.
            details.put("StrInter2", id.trim());
            details.put("StrEmail", uid);
            details.put("StrNameNick", displayName);
            if (null != alias) {
                details.put("StrNameAlias", alias);
            }
            UidUser uidObj = factory.createUidUser(uid, ProtocolMapper.serviceFromType(uidType));
            EIMUser user = factory.createUser(uidObj, new EIMDetailsUser(details));

            // A contact with no group ids goes to the default group.
            if (groupIds.isEmpty()) {
                model.addUser(ContactListType.MAIN_TYPE, user, factory.getDefaultUidGroup());
                return;
            }
            // The contact is added once for each group whose id matches, ignoring case and
            // surrounding spaces. If none of its guids match a group, the contact is not added to
            // the model at all.
            for (String guid : groupIds) {
                for (UidGroup groupItem : model.getGroupsByList().get(ContactListType.MAIN_TYPE)) {
                    if (null != guid && guid.trim().equalsIgnoreCase(groupItem.getNameAlternative())) {
                        model.addUser(ContactListType.MAIN_TYPE, user, groupItem);
                    }
                }
            }
        }
    }
}

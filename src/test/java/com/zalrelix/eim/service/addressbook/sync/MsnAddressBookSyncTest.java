/*
 * Feeds a FindMembership SOAP reply and then an ABFindAll reply to AddressBookSync, with the test
 * class itself acting as session, callback, notifier and offline store. The sync calls back into
 * the methods below: the model arrives through publishModel, and commands, pending invites and
 * readiness are appended to calls in the order they happen. A listener on the service context
 * records the details event that carries the owner's CID. The assertions then pin the list
 * contents, the alias and contact id on bob, and the exact sequence of seven recorded calls.
 */
package com.zalrelix.eim.service.addressbook.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalrelix.eim.model.AddressBookModel;
import com.zalrelix.eim.model.ContactListType;
import com.zalrelix.eim.model.EIMClientIdentAuth;
import com.zalrelix.eim.model.EIMDetailsUser;
import com.zalrelix.eim.model.EIMUser;
import com.zalrelix.eim.model.UidGroup;
import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.model.event.BaseEvent;
import com.zalrelix.eim.model.event.DetailsEvent;
import com.zalrelix.eim.model.UpdateListener;
import com.zalrelix.eim.service.addressbook.session.MsnSession;
import com.zalrelix.eim.service.messenger.store.OfflineMessageStore;
import com.zalrelix.eim.service.msn.ClientSession;
import com.zalrelix.eim.service.msn.RequestQueue;
import com.zalrelix.eim.service.msn.ServiceContext;
import com.zalrelix.eim.service.msn.ServiceListener;
import com.zalrelix.eim.service.msn.command.ParamCommand;
import com.zalrelix.eim.service.msn.impl.SessionFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;

/**
 * Loads an address book as the initial chain does: the FindMembership reply, then the ABFindAll
 * reply, into a model with the server lists, pending invitations and the commands that follow.
 */
public class MsnAddressBookSyncTest implements MsnSession, MsnSession.Callback, MsnSession.Notifier,
        OfflineMessageStore {

    /**
     * A SOAP 1.1 envelope whose body is filled in through the %s placeholder by String.format.
     */
    private static final String ENVELOPE = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
            + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soap:Body>%s</soap:Body></soap:Envelope>";

    /**
     * carol is both allowed and blocked, dave is only blocked, and erin is pending with an invite
     * text, so each list rule has a case.
     */
    private static final String MEMBERSHIPS = String.format(ENVELOPE,
            "<FindMembershipResponse xmlns=\"http://www.msn.com/webservices/AddressBook\"><FindMembershipResult>"
            + "<Services><Service><Memberships>"
            + "<Membership><MemberRole>Allow</MemberRole><Members>"
            + member("bob@example.com", null) + member("carol@example.com", null) + "</Members></Membership>"
            + "<Membership><MemberRole>Block</MemberRole><Members>"
            + member("carol@example.com", null) + member("dave@example.com", null) + "</Members></Membership>"
            + "<Membership><MemberRole>Pending</MemberRole><Members>"
            + member("erin@example.com", "hi, add me") + "</Members></Membership>"
            + "</Memberships></Service></Services></FindMembershipResult></FindMembershipResponse>");

    /**
     * ann is the Me contact and the account owner, frank is not a messenger user, and carol has no
     * group, so the main list below ends up holding only bob and carol.
     */
    private static final String ADDRESS_BOOK = String.format(ENVELOPE,
            "<ABFindAllResponse xmlns=\"http://www.msn.com/webservices/AddressBook\"><ABFindAllResult>"
            + "<groups><Group><groupId>a1b2-c3</groupId><groupInfo><name>Friends</name></groupInfo></Group></groups>"
            + "<contacts>"
            + contact("c0", "Me", "ann@example.com", true, null, null)
            + contact("c1", "Regular", "bob@example.com", true, "A1B2-C3", "Bobby")
            + contact("c2", "Regular", "carol@example.com", true, null, null)
            + contact("c3", "Regular", "frank@example.com", false, null, null)
            + "</contacts><ab><abInfo><OwnerCID>12345</OwnerCID></abInfo></ab>"
            + "</ABFindAllResult></ABFindAllResponse>");

    /**
     * Builds one PassportMember element and adds the MSN.IM.InviteMessage annotation only when an
     * invite text is given.
     */
    private static String member(String name, String invite) {
        return "<Member xsi:type=\"PassportMember\"><Type>Passport</Type><PassportName>" + name + "</PassportName>"
                + (invite == null ? "" : "<Annotations><Annotation><Name>MSN.IM.InviteMessage</Name><Value>"
                + invite + "</Value></Annotation></Annotations>") + "</Member>";
    }

    /**
     * The display name repeats the passport name, and the optional AB.NickName annotation and
     * group guid are left out when null.
     */
    private static String contact(String id, String type, String name, boolean messenger, String group, String alias) {
        return "<Contact><contactId>" + id + "</contactId><contactInfo><contactType>" + type + "</contactType>"
                + "<passportName>" + name + "</passportName><isMessengerUser>" + messenger + "</isMessengerUser>"
                + "<displayName>" + name + "</displayName>"
                + (alias == null ? "" : "<annotations><Annotation><Name>AB.NickName</Name><Value>" + alias
                + "</Value></Annotation></annotations>")
                + (group == null ? "" : "<groupIds><guid>" + group + "</guid></groupIds>")
                + "</contactInfo></Contact>";
    }

    private final ServiceListener service = SessionFactory.create("ann@example.com", "secret", null);
    private final ServiceContext context = ServiceContext.create(
            new EIMClientIdentAuth("", "MSN", "", "ann@example.com", "secret", null), new File("no-such-msn.properties"));
    /**
     * Every callback below appends here, so the order of entries is the order in which the sync
     * made its calls.
     */
    private final List<Object> calls = new ArrayList<Object>();
    private AddressBookModel published;

    @Test
    public void membershipsAndAddressBookMakeTheModelAndTheInitialCommands() {
        // The owner CID from OwnerCID reaches this listener as the StrInter1 property of a
        // DetailsEvent, which makes it the first recorded call.
        context.deliver(new UpdateListener() {
            public void onUpdate(BaseEvent e) {
                if (e instanceof DetailsEvent) {
                    calls.add("cid " + ((DetailsEvent) e).getDetails().getProp("StrInter1"));
                }
            }
        });
        AddressBookSync sync = new AddressBookSync(this);
        sync.parseMemberships(MEMBERSHIPS);
        sync.processAddressBook(ADDRESS_BOOK);

        // Only address book contacts flagged as messenger users, other than the Me contact, are on
        // the main list, so frank, ann and the member-only dave are absent.
        assertEquals("[bob@example.com, carol@example.com]", names(ContactListType.MAIN_TYPE));
        assertEquals("[bob@example.com]", names(ContactListType.PERMIT_TYPE));
        // carol is on the deny list but not the permit list, so her Block membership takes
        // precedence over her Allow membership.
        assertEquals("[carol@example.com, dave@example.com]", names(ContactListType.DENY_TYPE));
        // Only one group exists in the reply, so the first group of the main list is Friends.
        UidGroup friends = published.getGroupsByList().get(ContactListType.MAIN_TYPE).iterator().next();
        assertEquals("Friends", friends.getName());
        EIMUser bob = null;
        // The user map is searched by name because the test does not rely on how the map is keyed.
        for (EIMUser user : published.getUserMap().values()) {
            if (user.getUid().getName().equals("bob@example.com")) {
                bob = user;
            }
        }
        // The AB.NickName annotation becomes StrNameAlias, and the contactId c1 becomes StrInter2.
        assertEquals("Bobby", bob.getPropStr("StrNameAlias"));
        assertEquals("c1", bob.getPropStr("StrInter2"));

        assertEquals("cid 12345", calls.get(0));
        assertEquals("pending erin@example.com hi, add me", calls.get(1));
        assertEquals("BLP", calls.get(2));
        // ADL is recorded with its UTF-8 payload, and each contact gets an l value that depends on
        // which server lists it is on: bob is on main and permit, carol on main and deny, and dave
        // on deny only.
        assertTrue(String.valueOf(calls.get(3)), ((String) calls.get(3)).startsWith("ADL <ml l=\"1\"><d n=\"example.com\">"));
        assertTrue(String.valueOf(calls.get(3)), ((String) calls.get(3)).contains("<c n=\"bob\" l=\"3\" t=\"1\" />"));
        assertTrue(String.valueOf(calls.get(3)), ((String) calls.get(3)).contains("<c n=\"carol\" l=\"5\" t=\"1\" />"));
        assertTrue(String.valueOf(calls.get(3)), ((String) calls.get(3)).contains("<c n=\"dave\" l=\"4\" t=\"1\" />"));
        // The tail check fixes the list at exactly seven entries, so any extra group, membership,
        // details, change or error callback would fail the test.
        assertEquals("[CHG, UUX, ready]", calls.subList(4, calls.size()).toString());
    }

    /**
     * A TreeSet sorts the names, so the string compared above does not depend on the relation's
     * iteration order.
     */
    private String names(ContactListType list) {
        TreeSet<String> names = new TreeSet<String>();
        for (Object uid : published.getRelationsByList().get(list).getRightValues()) {
            names.add(((UidUser) uid).getName());
        }
        return names.toString();
    }

    // ---------------------------------------------------------------- the session and its store

    public TicketSource getTicketSource() {
        return null;
    }

    public boolean isOpen() {
        return true;
    }

    public OfflineMessageStore getStore() {
        return this;
    }

    public Callback getCallback() {
        return this;
    }

    public ServiceListener getService() {
        return service;
    }

    public Notifier getNotifier() {
        return this;
    }

    /**
     * Signals the end of the sync, and is expected as the last recorded entry.
     */
    public void onReady() {
        calls.add("ready");
    }

    public void notifyChanged() {
        calls.add("changed");
    }

    public Object getServiceContext() {
        return context;
    }

    public ClientSession getPersonalInfo() {
        // Returns the profile of the service built in the field above, so the sync sees the same
        // account.
        return service.getProfile();
    }

    public RequestQueue getRequestQueue() {
        return RequestQueue.MSNP15;
    }

    /**
     * Records only the command name, except for ADL, whose payload is decoded as UTF-8 so its XML
     * can be checked.
     */
    public void enqueue(ParamCommand command) {
        String name = command.getCommandName();
        calls.add("ADL".equals(name) ? name + " " + new String(command.getPayload(), StandardCharsets.UTF_8) : name);
    }

    /**
     * The model given here is the one every list and user assertion reads.
     */
    public void publishModel(AddressBookModel model) {
        published = model;
    }

    /**
     * Records the uid name together with the invite text taken from the MSN.IM.InviteMessage
     * annotation.
     */
    public void addPendingInvite(UidUser uid, String message) {
        calls.add("pending " + uid.getName() + " " + message);
    }

    /**
     * Group, membership, details and error callbacks record the object they receive, so an
     * unexpected call shows up in the assertion message.
     */
    public void addGroup(UidGroup group) {
        calls.add(group);
    }

    public void removeGroup(UidGroup group) {
        calls.add(group);
    }

    public void renameGroup(UidGroup newGroup, UidGroup oldGroup) {
        calls.add(newGroup);
    }

    public void updateGroupMembership(EIMUser user, UidGroup group, ContactListType list) {
        calls.add(user);
    }

    public void updateGroupMembership(UidUser uid, UidGroup group, ContactListType list) {
        calls.add(uid);
    }

    public void updateDetails(UidUser uid, EIMDetailsUser details) {
        calls.add(details);
    }

    public void reportException(Throwable error) {
        calls.add(error);
    }

    public void reportError(Exception error) {
        calls.add(error);
    }
}

/*
 * Keeps a client's address book and membership lists in step with a SOAP web service. Each
 * operation builds a request envelope as a string, posts it through SoapClient and handles the
 * reply in a SoapCallback. The start-up chain in fetchMemberships fills the per-role RoleMembers
 * lists, then fetches every contact and passes the reply to processAddressBook. processAddressBook
 * builds an AddressBookModel, merges the memberships into it, publishes it, queues the login
 * commands and signals onReady. The other public methods each send one group, contact or
 * membership change; on a good reply they update the store or queue list commands through
 * queueMembershipRecord and queueUserRole.
 */
package com.zalrelix.eim.service.addressbook.sync;

import com.zalrelix.commonutil.lang.string.StringCodecUtil;
import com.zalrelix.comm.http.IHttpRequestClient;
import com.zalrelix.comm.http.IHttpResponseClient;
import com.zalrelix.eim.EIMUidService;
import com.zalrelix.eim.model.AddressBookModel;
import com.zalrelix.eim.model.ContactListType;
import com.zalrelix.eim.model.ContactRepository;
import com.zalrelix.eim.model.EIMDetailsUser;
import com.zalrelix.eim.model.EIMUser;
import com.zalrelix.eim.model.UidGroup;
import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.model.event.DetailsEvent;
import com.zalrelix.eim.model.exception.EIMExceptionContainer;
import com.zalrelix.eim.service.msn.ContactManager;
import com.zalrelix.eim.service.msn.EmailDomains;
import com.zalrelix.eim.service.msn.MsnListType;
import com.zalrelix.eim.service.msn.ProtocolMapper;
import com.zalrelix.eim.service.msn.RequestQueue;
import com.zalrelix.eim.service.msn.ServiceContext;
import com.zalrelix.eim.service.msn.UserAddress;
import com.zalrelix.eim.service.msn.UserStatus;
import com.zalrelix.eim.service.messenger.error.ServiceError;
import com.zalrelix.eim.service.addressbook.session.MsnSession;
import com.zalrelix.eim.service.msn.command.request.AddListCommand;
import com.zalrelix.eim.service.msn.command.request.BlockPolicyCommand;
import com.zalrelix.eim.service.msn.command.request.ChangeStatusCommand;
import com.zalrelix.eim.service.msn.command.request.PersonalStatusCommand;
import com.zalrelix.eim.service.msn.command.request.UserRoleRequest;
import com.zalrelix.eim.service.messenger.store.OfflineMessageStore;
import com.zalrelix.eim.util.EIMStringUtil;
import com.zalrelix.eim.util.xml.XmlUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Sends address book and membership SOAP requests and handles their responses.
 */
public class AddressBookSync {

    /**
     * Picks how processAddressBook parses the ABFindAll reply: true uses AddressBookParser, false
     * walks a DOM with applyGroups and applyContacts. It is static, so changing it affects every
     * instance.
     */
    private static boolean useSaxParser = true;

    private static final String APPLICATION_ID = "YOUR-APPLICATION-ID";

    /**
     * These four names match the MemberRole text in membership replies. BLOCK_LIST is also the key
     * used to look up the block list when Allow entries are filtered.
     */
    private static final String ALLOW_LIST = "Allow";
    private static final String BLOCK_LIST = "Block";
    private static final String REVERSE_LIST = "Reverse";
    private static final String PENDING_LIST = "Pending";

    /**
     * These tags become the PartnerScenario element of the request header, chosen per operation by
     * the caller of buildEnvelopeHeader.
     */
    private static final String INITIAL_TAG = "Initial";
    private static final String TIMER_TAG = "Timer";
    private static final String GROUP_SAVE_TAG = "GroupSave";
    private static final String CONTACT_SAVE_TAG = "ContactSave";
    private static final String BLOCK_UNBLOCK_TAG = "BlockUnblock";
    private static final String ROAMING_CHANGED_TAG = "RoamingIdentityChanged";

    /**
     * Compared ignoring case with the errorcode text of a 500 reply in addContact to detect that
     * the contact already exists.
     */
    private static final String CONTACT_EXISTS_ERROR = "ContactAlreadyExists";

    private static final String NAMESPACE = "http://www.msn.com/webservices/AddressBook";
    private static final String SHARING_SERVICE_URL = "https://omega.contacts.msn.com/abservice/SharingService.asmx";

    /**
     * Each SOAPAction value is the namespace followed by a slash and the operation name.
     * FindMembership, AddMember and DeleteMember go to the sharing service URL; the AB actions go
     * to the address book URL.
     */
    private static final String FIND_MEMBERSHIP_ACTION = NAMESPACE + "/FindMembership";

    private static final String DELETE_MEMBER_ACTION = NAMESPACE + "/DeleteMember";
    private static final String ADD_MEMBER_ACTION = NAMESPACE + "/AddMember";

    private static final String AB_SERVICE_URL = "https://omega.contacts.msn.com/abservice/abservice.asmx";

    private static final String AB_FIND_ALL_ACTION = NAMESPACE + "/ABFindAll";
    private static final String AB_FIND_BY_CONTACTS_ACTION = NAMESPACE + "/ABFindByContacts";
    private static final String AB_ADD_ACTION = NAMESPACE + "/ABAdd";
    private static final String AB_GROUP_ADD_ACTION = NAMESPACE + "/ABGroupAdd";
    private static final String AB_GROUP_DELETE_ACTION = NAMESPACE + "/ABGroupDelete";
    private static final String AB_GROUP_UPDATE_ACTION = NAMESPACE + "/ABGroupUpdate";
    private static final String AB_CONTACT_ADD_ACTION = NAMESPACE + "/ABContactAdd";
    private static final String AB_GROUP_CONTACT_ADD_ACTION = NAMESPACE + "/ABGroupContactAdd";
    private static final String AB_GROUP_CONTACT_DELETE_ACTION = NAMESPACE + "/ABGroupContactDelete";
    private static final String AB_CONTACT_DELETE_ACTION = NAMESPACE + "/ABContactDelete";
    private static final String AB_CONTACT_UPDATE_ACTION = NAMESPACE + "/ABContactUpdate";

    private static final String UPDATE_DYNAMIC_ITEM_ACTION = NAMESPACE + "/UpdateDynamicItem";


    // creates users, uids and groups
    final static ContactManager factory = ContactManager.getInstance();

    /**
     * Read on every envelope build, so each request carries the ticket current at the time it is
     * built, not the one seen by the constructor.
     */
    private TicketSource ticketProvider;
    /**
     * Used both for its store and for the isOpen checks that stop the start-up chain once the
     * session has closed.
     */
    MsnSession session;

    /**
     * Maps a MemberRole name to the members parsed for that role. parseMemberships appends to
     * these lists and nothing here clears them. applyContacts removes each entry it matches to a
     * contact, and applyMembershipLists handles the rest, so the two must run in that order.
     */
    private final Map<String, RoleMembers> membershipLists = new HashMap<>();

    public AddressBookSync(MsnSession session) {
        super();
        this.ticketProvider = session.getTicketSource();
        this.session = session;
        // The four roles are registered up front so that parseMemberships can skip any MemberRole
        // it does not find in this map.
        membershipLists.put("Allow", new RoleMembers("Allow", MsnListType.ALLOW));
        membershipLists.put("Block", new RoleMembers("Block", MsnListType.BLOCK));
        membershipLists.put("Reverse", new RoleMembers("Reverse", MsnListType.REVERSE));
        membershipLists.put("Pending", new RoleMembers("Pending", MsnListType.PENDING));
    }

    /**
     * A new formatter is built on each call because SimpleDateFormat is not thread-safe. It gives
     * the current time in GMT as, for example, the pattern yyyy-MM-ddTHH:mm:ssZ with a literal Z.
     */
    private String utcTimestamp() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date());
    }

    /**
     * Returns an open builder holding the XML declaration, the opening Envelope tag and the
     * complete Header. Callers must append a Body and close the Envelope, or insert this header in
     * front of a body that already ends with the closing tag.
     */
    private StringBuilder buildEnvelopeHeader(String partnerScenario) {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"");
        sb.append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
        sb.append(" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"");
        sb.append(" xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\">");
        sb.append("<soap:Header>");
        sb.append(" <ABApplicationHeader xmlns=\"").append(NAMESPACE).append("\">");
        sb.append("  <ApplicationId>").append(APPLICATION_ID).append("</ApplicationId>");
        sb.append("   <IsMigration>false</IsMigration>");
        sb.append("   <PartnerScenario>").append(partnerScenario).append("</PartnerScenario>");
        sb.append("  </ABApplicationHeader>");
        sb.append("  <ABAuthHeader xmlns=\"http://www.msn.com/webservices/AddressBook\">");
        sb.append("   <ManagedGroupRequest>false</ManagedGroupRequest>");
        // Only the ampersand is escaped, which keeps a ticket with query-string separators valid
        // inside the element text. The ticket source must return a non-null ticket, or replaceAll
        // fails.
        sb.append("   <TicketToken>").append(ticketProvider.getTicket().replaceAll("&", "&amp;")).append("</TicketToken>");
        sb.append("  </ABAuthHeader>");
        sb.append("</soap:Header>");
        return sb;
    }

    /**
     * The flag chooses between the two start-up queries: true builds a full ABFindAll with
     * deltasOnly false and the earliest lastChange, so the whole address book comes back; false
     * builds a FindMembership limited to the Messenger service type. Both bodies close the
     * Envelope.
     */
    private StringBuilder buildFindBody(boolean findContacts) {
        StringBuilder sb = new StringBuilder();
        sb.append("<soap:Body>");
        if (findContacts) {
            sb.append("<ABFindAll xmlns=\"").append(NAMESPACE).append("\">");
            sb.append(" <abId>00000000-0000-0000-0000-000000000000</abId>");
            sb.append(" <abView>Full</abView>");
            sb.append(" <deltasOnly>false</deltasOnly>");
            sb.append(" <lastChange>0001-01-01T00:00:00.0000000-08:00</lastChange>");
            sb.append("</ABFindAll>");
        } else {
            sb.append("<FindMembership xmlns=\"").append(NAMESPACE).append("\">");
            sb.append(" <serviceFilter>");
            sb.append("  <Types>");
            sb.append("   <ServiceType>Messenger</ServiceType>");
            sb.append("  </Types>");
            sb.append(" </serviceFilter>");
            sb.append("</FindMembership>");
        }
        sb.append("</soap:Body>");
        sb.append("</soap:Envelope>");
        return sb;
    }

    /**
     * Joins the header and one of the two find bodies into a complete request string.
     */
    private String buildFindRequest(String partnerScenario, boolean findContacts) {
        return buildEnvelopeHeader(partnerScenario).append(buildFindBody(findContacts)).toString();
    }

    private String buildAddRequest(String partnerScenario) {
        return buildEnvelopeHeader(partnerScenario).append(buildAddBody()).toString();
    }

    /**
     * Builds the ABAdd body that creates a default address book owned by the login name.
     * fetchMemberships sends it when a start-up request first fails.
     */
    private StringBuilder buildAddBody() {
        StringBuilder sb = new StringBuilder();
        sb.append("<soap:Body>");
        sb.append("<ABAdd xmlns=\"").append(NAMESPACE).append("\">");
        sb.append("<abInfo>");
        sb.append("<name/>");
        sb.append("<ownerPuid>0</ownerPuid>");
        sb.append("<ownerEmail>").append(session.getStore().getPersonalInfo().getLoginName()).append("</ownerEmail>");
        sb.append("<fDefault>true</fDefault>");
        sb.append("</abInfo>");
        sb.append("</ABAdd>");
        sb.append("</soap:Body>");
        sb.append("</soap:Envelope>");
        return sb;
    }


    /**
     * Makes the initial request to the address book service (SOAP).
     */
    public void fetchMemberships() {

        // Sends FindMembership first. The same callback object is then reused for the address-book
        // creation, the resend and the ABFindAll request, so its fields carry the state of the
        // whole chain.
        SoapClient.post(
                buildFindRequest(INITIAL_TAG /*partnerScenario*/, false /*findContacts*/),
                SHARING_SERVICE_URL,
                FIND_MEMBERSHIP_ACTION,
                new SoapCallback() {

                    // The step the next reply belongs to: REQ_MEMBERS, then REQ_AB_FIND, with
                    // REQ_AB_CREATE in between only while a failed request is being recovered.
                    private RequestPhase phase = RequestPhase.REQ_MEMBERS;
                    // Set after the first non-200 reply in the whole chain. A later failure,
                    // whether of FindMembership, ABFindAll or the creation request, ends the chain
                    // with no further request and no onReady call.
                    private boolean retried = false;

                    // holds the failed request while the address book is being created
                    private IHttpRequestClient pendingRequest = null;

                    // the phase before the address book creation request
                    private RequestPhase previousPhase;


                    // For example, if FindMembership succeeds but ABFindAll returns 500, the chain
                    // saves the ABFindAll request, posts ABAdd, and on its 200 restores
                    // REQ_AB_FIND and resends ABFindAll, whose reply goes to processAddressBook.
                    @Override
                    void onResponse(IHttpResponseClient response) {

                        // Replies that arrive after the session has closed are dropped, so no
                        // model is built for a closed session.
                        if (!session.isOpen()) {
                            SoapClient.logInfo("Session closed, aborting AB init");
                            return;
                        }

                        // Any status other than 200 counts as failure here; the body of a failed
                        // reply is not read.
                        if (response.getStatusCode() != 200 /* OK*/) {
                            // only attempt do-over for first failure
                            if (!retried && phase != RequestPhase.REQ_AB_CREATE) {
                                // create the address book, then resend the failed request
                                pendingRequest = response.getRequest();
                                // The interrupted phase is saved so that the resent request's
                                // reply is handled as if nothing had intervened.
                                previousPhase = phase;
                                phase = RequestPhase.REQ_AB_CREATE;
                                retried = true;
                                // Passing this callback keeps the phase, retried and
                                // pendingRequest fields in play for the creation reply.
                                SoapClient.post(buildAddRequest(INITIAL_TAG), AB_SERVICE_URL, AB_ADD_ACTION, this);
                            }
                        } else if (phase == RequestPhase.REQ_AB_CREATE) {
                            // Creation succeeded: restore the phase before resending, so the
                            // resent reply takes the matching branch below.
                            phase = previousPhase;
                            SoapClient.resend(pendingRequest, this);
                            pendingRequest = null;
                        } else if (phase == RequestPhase.REQ_MEMBERS) {

                            // parse the response
                            String xml = SoapClient.readBody(response);
                            // The membership lists must be filled before the contact reply is
                            // processed, because applyContacts reads them to build each contact's
                            // permission mask.
                            parseMemberships(xml);

                            // phase two - get all contacts
                            phase = RequestPhase.REQ_AB_FIND;
                            // Moving to REQ_AB_FIND before posting ensures the next 200 reply is
                            // parsed as the address book.
                            SoapClient.post(buildFindRequest(INITIAL_TAG, true), AB_SERVICE_URL, AB_FIND_ALL_ACTION, this);

                        } else if (phase == RequestPhase.REQ_AB_FIND) {
                            // parse the response
                            String xml = SoapClient.readBody(response);
                            // Last step of the chain; processAddressBook publishes the model and
                            // calls onReady.
                            processAddressBook(xml);
                        }

                    }
                }
        );
    }

    /**
     * Returns the error code from the XML response, or null if not found.
     *
     * @param xml address book XML
     * @return error code
     */
    final String parseErrorCode(String xml) {
        // A reply that does not parse yields null, which the caller treats as no error code.
        Document dom = SoapClient.parse(xml);
        if (null == dom) {
            return null;
        }

        // Finds the first errorcode element whose xmlns attribute is the address book namespace,
        // searching from the document root.
        Element errorCode = XmlUtils.findFirstByAttribute(dom.getDocumentElement(), "errorcode", "xmlns", NAMESPACE);
        return (null == errorCode) ? null : XmlUtils.getElementText(errorCode);
    }

    /**
     * Processes the address book XML into the model and broadcasts the model being ready
     *
     * @param xml response without SOAP
     */
    final void processAddressBook(String xml) {

        // The parser choice below only decides how the model and owner cid are obtained.
        // Membership merging, publishing and command queueing are shared by both paths.
        OfflineMessageStore store = session.getStore();
        final AddressBookModel model;
        Element groupList, contactList;

        // Both branches send a DetailsEvent carrying the owner cid under the key StrInter1 before
        // the model is used.
        if (useSaxParser) {

            try {

                // A SAXException from the parser is reported to the store and ends processing, so
                // no model is published and onReady is not called.
                AddressBookParser parser = AddressBookParser.parse(xml);

                // fire event with cid
                DetailsEvent event = new DetailsEvent(
                        EIMDetailsUser.createDetailsSingle("StrInter1", parser.getOwnerCid()),
                        2
                        , false);
                ((ServiceContext) session.getStore().getServiceContext()).notifyListeners(event);

                model = parser.getModel();

            } catch (SAXException e) {
                store.reportException(e);
                return;
            }

        } else {

            // The DOM branch builds a fresh model and fills it with groups first, then contacts,
            // because applyContacts looks up each contact's groups in the model.
            model = new AddressBookModel();

            final Document dom = SoapClient.parse(xml);
            if (null == dom) {
                return;
            }

            // The response element is located by its namespace attribute, and then ABFindAllResult
            // is read under it. The groups and contacts children may be absent; the apply methods
            // return early on null.
            final Element root = XmlUtils.findFirstByAttribute(dom.getDocumentElement(), "ABFindAllResponse", "xmlns",
                    NAMESPACE);

            final Element findAllResponse = XmlUtils.getChildElement(root, "ABFindAllResult");
            groupList = XmlUtils.getChildElement(findAllResponse, "groups");
            contactList = XmlUtils.getChildElement(findAllResponse, "contacts");

            final Element ownerCIDElement = XmlUtils.getChildElementByPath(findAllResponse,
                    new String[]{"ab", "abInfo", "OwnerCID"});


            // fire event with cid
            DetailsEvent event = new DetailsEvent(
                    EIMDetailsUser.createDetailsSingle("StrInter1", XmlUtils.getElementText(ownerCIDElement)),
                    2
                    , false);
            ((ServiceContext) session.getStore().getServiceContext()).notifyListeners(event);

            // handle groups
            applyGroups(groupList, model);

            // handle contacts
            applyContacts(contactList, model);

        }


        // apply the membership entries that were not matched to a contact
        applyMembershipLists(model);

        // publish the model
        store.publishModel(model);

        // Session state is checked again after publishing, so a session closed during parsing gets
        // the model but no login commands.
        if (!session.isOpen()) {
            SoapClient.logInfo("Session closed, aborting AB init");
            return;
        }

        // The block policy command is queued first, with block mode off, ahead of the list and
        // status commands.
        BlockPolicyCommand blockCmd = new BlockPolicyCommand(store.getRequestQueue());
        blockCmd.setBlockMode(false);
        store.enqueue(blockCmd);

        // build list commands
        Map<com.zalrelix.eim.model.ContactListType, Set<UidUser>> listMap = new HashMap<>(3);
        // Collects the users of the main, permit and deny relations of the model into one map
        // keyed by list type. The model must hold a relation for each of the three types, because
        // get is dereferenced directly.
        listMap.put(com.zalrelix.eim.model.ContactListType.MAIN_TYPE, model.getRelationsByList().get(com.zalrelix.eim.model.ContactListType.MAIN_TYPE).getRightValues());
        listMap.put(com.zalrelix.eim.model.ContactListType.PERMIT_TYPE, model.getRelationsByList().get(com.zalrelix.eim.model.ContactListType.PERMIT_TYPE).getRightValues());
        listMap.put(com.zalrelix.eim.model.ContactListType.DENY_TYPE, model.getRelationsByList().get(com.zalrelix.eim.model.ContactListType.DENY_TYPE).getRightValues());
        // ProtocolMapper turns every user in the model, plus the three list sets, into raw list
        // payloads; each payload becomes one AddListCommand below.
        List<String> cmds = ProtocolMapper.buildContactXml(model.getUserMap().keySet(), listMap);

        if (!session.isOpen()) {
            SoapClient.logInfo("Session closed, aborting AB init");
            return;
        }


        // enqueue list commands
        for (String cmdXml : cmds) {
            // Each AddListCommand is tied to the store's request queue and carries one prebuilt
            // payload, queued in the order ProtocolMapper returned them.
            AddListCommand addListCmd = new AddListCommand(store.getRequestQueue());
            addListCmd.setRawPayload(cmdXml);
            store.enqueue(addListCmd);
        }

        RequestQueue rq = store.getRequestQueue();

        // enqueue the command to set the current status
        ChangeStatusCommand cmd = new ChangeStatusCommand(rq);
        // The status command announces the user as online and is queued after every list command,
        // so the lists are sent before presence.
        cmd.setStatus(UserStatus.ONLINE);

        cmd.setMode(store.getPersonalInfo().getListStore());
        cmd.setDisplayName(store.getPersonalInfo().getDisplayPicture());

        cmd.setEnabled(true);
        store.enqueue(cmd);

        PersonalStatusCommand cmdPersonal = new PersonalStatusCommand(rq);
        cmdPersonal.setMachineGuid("{F26D1F07-95E2-403C-BC18-D4BFED493428}");
        store.enqueue(cmdPersonal);

        // Called only when every step above has run with the session still open; each early return
        // skips it.
        session.getCallback().onReady();

    }


    /**
     * Applies a list of group elements to the model.
     *
     * @param groupList parent group list element, or null
     * @param model     model
     */
    private void applyGroups(Element groupList, AddressBookModel model) {
        // no groups element, nothing to add
        if (groupList == null) {
            return;
        }
        // iterate over group elements
        for (final Element group : (List<Element>) (List) XmlUtils.getChildElements(groupList, "Group")) {

            // add group to model
            final UidGroup groupItem = factory.createUidGroup(XmlUtils.getElementText(
                            XmlUtils.getChildElement(XmlUtils.getChildElement(group, "groupInfo"), "name")),
                    XmlUtils.getElementText(XmlUtils.getChildElement(group, "groupId")).trim());

            // Every group read here is registered under the main list type; groups exist only on
            // the main list.
            model.addGroupEntry(ContactListType.MAIN_TYPE, groupItem);
        }
    }

    /**
     * Applies a list of contact elements to the model.
     *
     * @param contactList parent contact list element, or null
     * @param model       model
     */
    private void applyContacts(Element contactList, AddressBookModel model) {
        // no contacts element, nothing to add
        if (contactList == null) {
            return;
        }

        // grab list of contact elements
        List<Element> children = (List<Element>) (List) XmlUtils.getChildElements(contactList, "Contact");

        // The store is needed only for pending invites raised by the pending bit in the permission
        // mask.
        OfflineMessageStore store = session.getStore();

        // iterate over contact elements
        for (final Element contact : children) {

            // The contactId text, trimmed, is stored as StrInter2 in the contact's details.
            final Element contactId = XmlUtils.getChildElement(contact, "contactId");

            Map<String, String> detailsData = new HashMap<String, String>();
            detailsData.put("StrInter2", XmlUtils.getElementText(contactId).trim());

            final Element contactInfo = XmlUtils.getChildElement(contact, "contactInfo");
            // The contactType text is compared with "me" ignoring case, so the account's own entry
            // never becomes a contact.
            String contactType = XmlUtils.getElementText(XmlUtils.getChildElement(contactInfo, "contactType"));

            // skip the "me" contact, this is the user
            if (contactType.equalsIgnoreCase("me")) {
                continue;
            }

            // if passport name present then is passport (msn) account, otherwise on email
            String uid = XmlUtils.getElementText(XmlUtils.getChildElement(contactInfo, "passportName"));
            // Service type codes used throughout: 1 for a passport account and 32 for an email
            // account. ProtocolMapper.serviceFromType turns them into a service.
            int uidType = 1; //passport

            // skip the contact if not a messenger user
            if (null == uid) {
                // Without a passport name, a contact is kept only if the first ContactEmail is
                // messenger-enabled and holds an email address, and that address becomes its uid.
                // Only the first ContactEmail on the path is checked.
                final Element email = XmlUtils.getChildElementByPath(contactInfo,
                        new String[]{"emails", "ContactEmail", "isMessengerEnabled"});
                if (null == email || !Boolean.parseBoolean(XmlUtils.getElementText(email))) {
                    continue;
                }

                final Element allEmails = XmlUtils.getChildElementByPath(contactInfo,
                        new String[]{"emails", "ContactEmail", "email"});

                if (null == allEmails) {
                    continue;
                }
                uid = XmlUtils.getElementText(allEmails);
                if (uid == null) {
                    continue;
                }
                uidType = 32;    //email
                // otherwise check the messenger user flag
            } else {
                final Element msnUser = XmlUtils.getChildElement(contactInfo, "isMessengerUser");
                // A passport contact is kept only when isMessengerUser is present and parses as
                // true; Boolean.parseBoolean returns false for null or any other text.
                if (!(null != msnUser && Boolean.parseBoolean(XmlUtils.getElementText(msnUser)))) {
                    continue;
                }
            }

            // The details map collects the uid as StrEmail, the display name as StrNameNick and,
            // below, the alias as StrNameAlias.
            detailsData.put("StrEmail", uid);
            detailsData.put("StrNameNick", XmlUtils.getElementText(XmlUtils.getChildElement(contactInfo, "displayName")));

            final Element annotations = XmlUtils.getChildElement(contactInfo, "annotations");

            if (annotations != null) {
                // iterate over the annotation list
                for (final Element annotation : (List<Element>) (List) XmlUtils.getChildElements(annotations, "Annotation")) {

                    // Only AB.NickName annotations are used; if several appear, the last one's
                    // value wins.
                    final String name = XmlUtils.getElementText(XmlUtils.getChildElement(annotation, "Name"));
                    // skip any annotations that are not aliases
                    if (!"AB.NickName".equals(name)) {
                        continue;
                    }
                    // get the value of the annotation - this is the alias
                    detailsData.put("StrNameAlias", XmlUtils.getElementText(XmlUtils.getChildElement(annotation, "Value")));
                }
            }

            // The mask starts with the forward bit, since every contact reaching this point is on
            // the forward list. Each membership list that holds the uid then adds its role value.
            int permissionMask = MsnListType.FORWARD.getValue();
            // invite message of a pending request, if any
            String inviteMessage = null;

            // check each membership list
            for (Map.Entry<String, RoleMembers> listEntry : membershipLists.entrySet()) {

                // The passport or email member list is chosen by uidType, so an email contact is
                // never matched against passport entries.
                RoleMembers members = listEntry.getValue();

                // check for membership in that list by uid or email
                if ((uidType == 1 ? members.getPassportMembers() : members.getEmailMembers()).remove(uid)) {
                    // Removing the match means applyMembershipLists later handles only members
                    // with no contact. Vector.remove drops only the first occurrence, so a
                    // duplicate entry stays behind for that pass.
                    permissionMask += members.role.getValue();
                }
                // take the invite message from the pending list
                if (members.role == MsnListType.PENDING) {
                    // The invite message is read from the pending list whatever the contact's
                    // membership; it stays null when none was recorded for this uid.
                    inviteMessage = members.getInviteMessage(uid);
                }
            }

            // an Allow entry implies a Forward entry
            if ((permissionMask & MsnListType.ALLOW.getValue()) == MsnListType.ALLOW.getValue()) {
                // The allow bit forces the forward bit on.
                permissionMask |= MsnListType.FORWARD.getValue();
            }
            // if both allowed and blocked, clear forward, allow and pending
            if ((permissionMask & MsnListType.ALLOW.getValue()) == MsnListType.ALLOW.getValue()
                    && (permissionMask & MsnListType.BLOCK.getValue()) == MsnListType.BLOCK.getValue()) {
                // Trace: a contact in Allow and Block starts with forward, adds allow and block,
                // and then loses forward, allow and pending. Only block remains, so it goes to the
                // deny list and not to the permit list or the default main group.
                permissionMask &= ~MsnListType.FORWARD.getValue()
                        & ~MsnListType.ALLOW.getValue()
                        & ~MsnListType.PENDING.getValue();
            }

            // The user is built once and reused for every list and group it joins below.
            final UidUser uidObj = factory.createUidUser(uid, ProtocolMapper.serviceFromType(uidType));
            final EIMUser user = factory.createUser(uidObj, new EIMDetailsUser(detailsData));
            // groups of the main list
            final Set<UidGroup> contactGroups = model.getGroupsByList().get(com.zalrelix.eim.model.ContactListType.MAIN_TYPE);

            // the contact's own groups, if any
            final Element groupIds = XmlUtils.getChildElement(contactInfo, "groupIds");

            // assign the contact to its specific groups
            if (groupIds != null) {
                // Each listed guid adds the user to the main list once per group, whatever the
                // mask. When no group matches, findGroupByGuid returns null and that null is
                // passed to addUser. An empty groupIds element adds no main-list entry here or
                // below.
                for (final Element guid : (List<Element>) (List) XmlUtils.getChildElements(groupIds, "guid")) {
                    final UidGroup group = findGroupByGuid(contactGroups,
                            XmlUtils.getElementText(guid).trim());
                    model.addUser(ContactListType.MAIN_TYPE, user, group);
                }
            }

            // The allow and block tests below are independent, but the earlier clearing means a
            // contact in both lists reaches only the deny branch.
            if ((permissionMask & MsnListType.ALLOW.getValue()) == MsnListType.ALLOW.getValue()) {
                // on allow, the contact can communicate with user
                model.addUser(ContactListType.PERMIT_TYPE, user, factory.getDefaultUidGroup());
            }

            if ((permissionMask & MsnListType.BLOCK.getValue()) == MsnListType.BLOCK.getValue()) {
                // on block, the contact cannot communicate with user
                model.addUser(ContactListType.DENY_TYPE, user, factory.getDefaultUidGroup());
            }

            // user appears on pending list
            if ((permissionMask & MsnListType.PENDING.getValue()) == MsnListType.PENDING.getValue()) {
                // The pending invite is added straight to the store, not to the model, together
                // with the message found above.
                store.addPendingInvite(uidObj, inviteMessage);
            }

            // the contact is on the forward list without any groups,
            // assign the contact to the default group
            if ((permissionMask & MsnListType.FORWARD.getValue()) == MsnListType.FORWARD.getValue() && groupIds == null) {
                // The default group is used only when the contact lists no groups at all.
                model.addUser(ContactListType.MAIN_TYPE, user, factory.getDefaultUidGroup());
            }


        }


    }

    /**
     * Applies the membership lists to the users in the model.
     *
     * @param model model
     */
    private void applyMembershipLists(AddressBookModel model) {
        // Runs after applyContacts, so each list now holds only members that matched no contact.
        // Their entries are added as users without details, or merged into users already in the
        // model.
        OfflineMessageStore store = session.getStore();

        // A reverse-role entry matches none of the branches below, so the reverse list adds
        // nothing to the model.
        for (Map.Entry<String, RoleMembers> entry : membershipLists.entrySet()) {

            RoleMembers members = entry.getValue();

            // handle passport (messenger) accounts by membership location
            for (int i = 0, setSize = members.getPassportMembers().size(); i < setSize; i++) {

                // The loop bound is captured once; nothing inside it changes the list size.
                String uid = members.getPassportMembers().get(i);
                // Passport entries use service type 1, matching the code applyContacts uses for
                // passport contacts.
                final UidUser uidObj = factory.createUidUser(uid, ProtocolMapper.serviceFromType(1));

                // pending entries become pending invites
                if (MsnListType.PENDING == members.role) {
                    // A pending entry becomes an invite only; it is not added to any model list.
                    store.addPendingInvite(uidObj, members.getInviteMessage(uid));
                } else if (// block entries are always added
                        MsnListType.BLOCK == members.role

                                // allow entries are added only if not also blocked
                                || (members.role == MsnListType.ALLOW
                                && !membershipLists.get(BLOCK_LIST).getPassportMembers().contains(uid))) {

                    // A user already in the model is reused so that the added list entry refers to
                    // the same user object.
                    EIMUser user = model.getUserMap().get(uidObj);
                    if (null == user) {
                        user = factory.createUser(uidObj);
                    }
                    // ProtocolMapper.toListType maps the membership role to the model list type,
                    // so a block entry lands on the deny list and an allow entry on the permit
                    // list, both in the default group.
                    model.addUser(ProtocolMapper.toListType(members.role), user, factory.getDefaultUidGroup());
                }
            }


            // handle email (yahoo) accounts by membership location
            for (int i = 0, setSize = members.getEmailMembers().size(); i < setSize; i++) {

                // Email entries repeat the passport handling with service type 32 and test the
                // block list's email members.
                String uid = members.getEmailMembers().get(i);
                final UidUser uidObj = factory.createUidUser(uid, ProtocolMapper.serviceFromType(32));

                // pending entries become pending invites
                if (MsnListType.PENDING == members.role) {
                    // Pending email entries also become invites, carrying the message keyed by the
                    // email address.
                    store.addPendingInvite(uidObj, members.getInviteMessage(uid));
                } else if (// block entries are always added
                        MsnListType.BLOCK == members.role

                                // allow entries are added only if not also blocked
                                || (members.role == MsnListType.ALLOW
                                && !membershipLists.get(BLOCK_LIST).getEmailMembers().contains(uid))) {

                    // An existing model user is reused, as in the passport loop.
                    EIMUser user = model.getUserMap().get(uidObj);
                    if (null == user) {
                        user = factory.createUser(uidObj);
                    }
                    model.addUser(ProtocolMapper.toListType(members.role), user, factory.getDefaultUidGroup());
                }
            }
        }
    }

    /*
     * Finds the group whose id matches guid, ignoring case; null if none does.
     */
    private static UidGroup findGroupByGuid(final Set<UidGroup> groups, final String guid) {

        // The guid is compared with each group's getNameAlternative value, ignoring case. The
        // first match wins and null means no group matched.
        for (final UidGroup groupItem : groups) {
            if (guid.equalsIgnoreCase(groupItem.getNameAlternative())) {
                return groupItem;
            }
        }

        return null;
    }

    /**
     * Parses the members lists into the lists.
     *
     * @param xml XML from response, without SOAP
     */
    final void parseMemberships(String xml) {
        // An unparsable reply leaves the membership lists as they were.
        Document dom = SoapClient.parse(xml);
        if (null == dom) {
            return;
        }

        // The response element is matched by its namespace attribute; the Memberships elements are
        // then collected along the result path.
        Element findMembershipResponse = XmlUtils.findFirstByAttribute(dom.getDocumentElement(),
                "FindMembershipResponse", "xmlns", NAMESPACE);

        List<Element> services = XmlUtils.getChildElementsByPath(findMembershipResponse, new String[]{"FindMembershipResult", "Services",
                "Service", "Memberships"});

        for (Element service : services) {
            List<Element> memberships = (List<Element>) (List) XmlUtils.getChildElements(service, "Membership");

            for (Element mbrShip : memberships) {  //Allow/Block/Pending/Reverse

                // The MemberRole text picks the RoleMembers to fill. Roles not registered in the
                // constructor are skipped.
                String role = XmlUtils.getElementText(XmlUtils.getChildElement(mbrShip, "MemberRole"));
                RoleMembers roles = membershipLists.get(role);
                if (roles == null) {
                    continue;
                }

                // Passport and email members of one Membership are found separately, by their
                // xsi:type attribute.
                List<Element> members = (List<Element>) (List) XmlUtils.findAllByAttribute(mbrShip, "Member", "xsi:type", "PassportMember");

                for (Element pm : members) {
                    Element passportNameElement = XmlUtils.getChildElement(pm, "PassportName");
                    if (null == passportNameElement) {
                        continue;
                    }

                    String passportName = XmlUtils.getElementText(passportNameElement);
                    if (null == passportName) {
                        continue;
                    }

                    // A member with no PassportName element or text is skipped before it is
                    // recorded.
                    roles.addPassportMember(passportName);
                    List<Element> annotations = XmlUtils.getChildElementsByPath(pm, new String[]{"Annotations", "Annotation"});

                    for (Element annotation : annotations) {
                        String name = XmlUtils.getElementText(XmlUtils.getChildElement(annotation, "Name"));

                        // Only the MSN.IM.InviteMessage annotation is kept. An empty value is
                        // ignored, and a later value for the same name replaces an earlier one.
                        if (!"MSN.IM.InviteMessage".equals(name)) {
                            continue;
                        }

                        String invite = XmlUtils.getElementText(XmlUtils.getChildElement(annotation, "Value"));
                        if (invite != null && invite.length() > 0) {
                            roles.setInviteMessage(passportName, invite);
                        }
                    }
                }

                // Email members are recorded only when EIMStringUtil accepts the address; others
                // are logged and dropped together with their annotations.
                List<Element> emails = (List<Element>) (List) XmlUtils.findAllByAttribute(mbrShip, "Member", "xsi:type", "EmailMember");
                for (Element emailElement : emails) {
                    String email = XmlUtils.getElementText(XmlUtils.getChildElement(emailElement, "Email"));
                    if (EIMStringUtil.isValidEmail(email)) {
                        roles.addEmailMember(email);

                        List<Element> annotations = XmlUtils.getChildElementsByPath(emailElement, new String[]{"Annotations", "Annotation"});
                        for (Element annotation : annotations) {
                            String name = XmlUtils.getElementText(XmlUtils.getChildElement(annotation, "Name"));
                            if (!"MSN.IM.InviteMessage".equals(name))
                            {
                                continue;
                            }
                            String invite = XmlUtils.getElementText(XmlUtils.getChildElement(annotation, "Value"));

                            if (invite != null && invite.length() > 0) {
                                roles.setInviteMessage(email, invite);
                            }
                        }
                    }
                    else
                    {
                        // Dropped entries never reach the model or the pending invites.
                        SoapClient.logWarn("Skipped invalid email in membership list: " + email);
                    }
                }
            }
        }
    }


    /**
     * Fetches the pending invite message for the given user and adds it as a pending invitation.
     */
    public void fetchPendingInvite(final UidUser uid) {
        // Sends a full FindMembership query again, only to read the invite message of one uid from
        // its Pending membership.
        SoapClient.post(
                buildFindRequest(INITIAL_TAG /*partnerScenario*/, false /*findContacts*/),
                SHARING_SERVICE_URL,
                FIND_MEMBERSHIP_ACTION,
                new SoapCallback() {
                    @Override
                    void onResponse(IHttpResponseClient response) {

                        // Apart from a closed session, every path ends in addPendingInvite. A
                        // reply that does not parse, a fault reply or an unmatched uid all add the
                        // invite with a null message.
                        if (!session.isOpen()) {
                            SoapClient.logInfo("Session closed, aborting processing pending invitations");
                            return;
                        }

                        // parse the response
                        String xml = SoapClient.readBody(response);
                        final Document dom = SoapClient.parse(xml);
                        String inviteMessage = null;

                        if (null != dom) {

                            // A missing response element is taken as a SOAP fault, and its
                            // faultstring is logged as a warning.
                            final Element domElement = XmlUtils.findFirstByAttribute(dom.getDocumentElement(),
                                    "FindMembershipResponse", "xmlns",
                                    NAMESPACE);
                            if (domElement == null) {
                                SoapClient.logWarn("Error getting invite message: " + extractFaultString(xml));
                            } else {

                                // extract the invite message for a particular uid
                                final List<Element> services = XmlUtils.getChildElementsByPath(domElement,
                                        new String[]{"FindMembershipResult", "Services", "Service", "Memberships"});
                                // The local membershipLists variable here holds Membership
                                // elements and hides the field of the same name.
                                for (final Element service : services) {
                                    // grab service's membership list of blocks/allows/etc..
                                    final List<Element> membershipLists = (List<Element>) (List) XmlUtils.getChildElements(service,
                                            "Membership");
                                    // parse service's membership lists
                                    for (final Element membershipElement : membershipLists) {

                                        // skip lists that aren't pending
                                        if (!"Pending".equals(XmlUtils.getElementText(
                                                XmlUtils.getChildElement(membershipElement, "MemberRole")))) {
                                            continue;
                                        }

                                        // get list of members
                                        final List<Element> members = XmlUtils.getChildElementsByPath(membershipElement,
                                                new String[]{"Members", "Member"});
                                        // iterate over members looking for our uid
                                        for (final Element memberElement2 : members) {

                                            // check for a passport or email name
                                            Element memberElement = XmlUtils.getChildElement(memberElement2, "PassportName");
                                            if (memberElement == null) {
                                                memberElement = XmlUtils.getChildElement(memberElement2, "Email");
                                            }

                                            // The member's name comes from PassportName or,
                                            // failing that, Email, and is compared exactly with
                                            // the lower-cased uid.
                                            final String memberName = XmlUtils.getElementText(memberElement);

                                            // if this member is not our uid then skip it
                                            if (!((UserAddress) uid).getLowerUid().equals(memberName)) {
                                                continue;
                                            }

                                            // find annotations - this is where the invite message is
                                            final List<Element> annotationNameList = XmlUtils
                                                    .getChildElementsByPath(memberElement2, new String[]{"Annotations", "Annotation"});
                                            // iterate over the annotation elements looking for the invite message
                                            for (final Element annotation2 : annotationNameList) {
                                                // Among the matching member's annotations, the last
                                                // MSN.IM.InviteMessage value is the one kept.
                                                final String name = XmlUtils.getElementText(
                                                        XmlUtils.getChildElement(annotation2, "Name"));

                                                // skip other annotations
                                                if (!"MSN.IM.InviteMessage".equals(name)) {
                                                    continue;
                                                }

                                                // this is our invite message
                                                inviteMessage = XmlUtils
                                                        .getElementText(XmlUtils.getChildElement(annotation2, "Value"));
                                            }
                                        } //for members
                                    } //for membershipLists
                                } //for services
                            }

                        }

                        // add pending invitation for the user
                        session.getStore().addPendingInvite(uid, inviteMessage);
                    }
                }
        );
    }

    /**
     * Builds the UpdateDynamicItem body for the login name's profile. Its LastChanged element
     * carries the current UTC time from utcTimestamp.
     */
    private StringBuilder buildDynamicItemBody() {
        StringBuilder sb = new StringBuilder();
        sb.append("<soap:Body>");
        sb.append("<UpdateDynamicItem xmlns=\"").append(NAMESPACE).append("\">");
        sb.append("<abId>00000000-0000-0000-0000-000000000000</abId>");
        sb.append("<dynamicItems>");
        sb.append("<DynamicItem xsi:type=\"PassportDynamicItem\">");
        sb.append("<Type>Passport</Type><PassportName>").append(session.getStore().getPersonalInfo().getLoginName()).append("</PassportName>");
        sb.append("<Notifications><NotificationData><StoreService>");
        sb.append("<Info><Handle><Id>0</Id><Type>Profile</Type><ForeignId>MyProfile</ForeignId></Handle>");
        sb.append("<InverseRequired>false</InverseRequired><IsBot>false</IsBot></Info><Changes></Changes>");
        sb.append("<LastChange>0001-01-01T00:00:00</LastChange><Deleted>false</Deleted></StoreService>");
        sb.append("<Status>Exist Access</Status><LastChanged>").append(utcTimestamp()).append("</LastChanged>");
        sb.append("<Gleam>false</Gleam><InstanceId>0</InstanceId></NotificationData>");
        sb.append("</Notifications><Changes>Notifications</Changes></DynamicItem>");
        sb.append("</dynamicItems></UpdateDynamicItem></soap:Body></soap:Envelope>");
        return sb;
    }

    /**
     * The request is sent under the RoamingIdentityChanged scenario tag.
     */
    private String buildDynamicItemRequest() {
        String partnerScenario = ROAMING_CHANGED_TAG;
        return buildEnvelopeHeader(partnerScenario).append(buildDynamicItemBody()).toString();
    }

    /**
     * Sends the roaming identity dynamic item update.
     */
    public void sendDynamicItemUpdate() {
        // The callback does nothing on a reply; only a transport error reaches the store, through
        // SoapCallback.onError.
        SoapClient.post(buildDynamicItemRequest(), AB_SERVICE_URL, UPDATE_DYNAMIC_ITEM_ACTION, new AddressBookSync.SoapCallback() {
            @Override
            void onResponse(IHttpResponseClient response) {
                // the response is ignored
            }
        });
    }

    /**
     * Sends an ABGroupAdd request for a group with the given name.
     */
    public void createGroup(final String name) {
        // The group name is XML-escaped before insertion; the other values in this body are fixed.
        final StringBuilder bld = buildEnvelopeHeader(GROUP_SAVE_TAG);
        bld.append("<soap:Body>");
        bld.append("    <ABGroupAdd xmlns=\"").append(NAMESPACE).append("\">");
        bld.append("        <abId>00000000-0000-0000-0000-000000000000</abId>");
        bld.append("        <groupAddOptions>");
        bld.append("           <fRenameOnMsgrConflict>false</fRenameOnMsgrConflict>");
        bld.append("        </groupAddOptions>");
        bld.append("        <groupInfo>");
        bld.append("           <GroupInfo>");
        bld.append("               <name>").append(StringCodecUtil.escapeXml(name, false)).append("</name>");
        bld.append("               <groupType>C8529CE2-6EAD-434d-881F-341E17DB3FF8</groupType>");
        bld.append("               <fMessenger>false</fMessenger>");
        bld.append("               <annotations>");
        bld.append("                  <Annotation>");
        bld.append("                      <Name>MSN.IM.Display</Name>");
        bld.append("                      <Value>1</Value>");
        bld.append("                  </Annotation>");
        bld.append("               </annotations>");
        bld.append("           </GroupInfo>");
        bld.append("        </groupInfo>");
        bld.append("    </ABGroupAdd>");
        bld.append("</soap:Body>");
        bld.append("</soap:Envelope>");

        // On success the reply carries the new group's guid, and the local group is created from
        // the requested name and that guid.
        final AddressBookSync.SoapCallback callBack = new AddressBookSync.SoapCallback() {

            @Override
            void onResponse(IHttpResponseClient response) {

                final String xml = SoapClient.readBody(response);
                final Document dom = SoapClient.parse(xml);
                if (null == dom) {
                    return;
                }
                // A missing response element or a missing guid is reported as a service error with
                // the reply's faultstring.
                final Element root = XmlUtils.findFirstByAttribute(dom.getDocumentElement(), "ABGroupAddResponse", "xmlns",
                        AddressBookSync.NAMESPACE);

                final OfflineMessageStore store = session.getStore();
                if (root == null) {
                    store.reportError(new ServiceError("Error creating group", extractFaultString(xml)));
                    return;
                }

                final Element guidElement = XmlUtils.getChildElementByPath(root, new String[]{"ABGroupAddResult", "guid"});
                if (guidElement == null) {
                    store.reportError(new ServiceError("Error creating group", extractFaultString(xml)));
                    return;
                }

                final String guid = XmlUtils.getElementText(guidElement);
                final UidGroup groupItem = factory.createUidGroup(name, guid);

                // The store learns of the group only after the service has assigned its guid.
                store.addGroup(groupItem);
            }
        };

        SoapClient.post(bld.toString(), AB_SERVICE_URL, AB_GROUP_ADD_ACTION, callBack);

    }

    public void deleteGroup(String guid) {
        // The guid is inserted as given, so it must already be valid element text.
        final StringBuilder bld = buildEnvelopeHeader(TIMER_TAG);
        bld.append("<soap:Body>");
        bld.append("<ABGroupDelete xmlns=\"").append(NAMESPACE).append("\">");
        bld.append("<abId>00000000-0000-0000-0000-000000000000</abId>");
        bld.append("<groupFilter>");
        bld.append("<groupIds><guid>").append(guid).append("</guid></groupIds>");
        bld.append("</groupFilter>");
        bld.append("</ABGroupDelete>");
        bld.append("</soap:Body>");
        bld.append("</soap:Envelope>");
        final AddressBookSync.SoapCallback callBack = new AddressBookSync.SoapCallback() {

            @Override
            void onResponse(IHttpResponseClient response) {

                final String xml = SoapClient.readBody(response);
                final Document dom = SoapClient.parse(xml);
                if (null == dom) {
                    return;
                }
                final Element root = XmlUtils.findFirstByAttribute(dom.getDocumentElement(), "ABGroupDeleteResponse", "xmlns",
                        AddressBookSync.NAMESPACE);
                final OfflineMessageStore store = session.getStore();
                // A delete reply counts as success only when its response element has no child
                // nodes at all; any child, including whitespace text, is treated as an error.
                if (root == null || root.getChildNodes().getLength() > 0) {
                    store.reportError(new ServiceError("Error removing group", extractFaultString(xml)));
                    return;
                }
                // The group is looked up by guid in the main list of the repository. An
                // EIMExceptionContainer from the lookup or the removal is logged and not reported.
                ContactRepository repo = ((ServiceContext)store.getServiceContext()).getContactRepository();
                final UidGroup groupItem;
                try {
                    groupItem = repo.getGroup(com.zalrelix.eim.model.ContactListType.MAIN_TYPE, guid);
                    store.removeGroup(groupItem);
                } catch (EIMExceptionContainer E) {
                    SoapClient.logWarn(E.getMessage());
                }

            }

        };

        SoapClient.post(bld.toString(), AB_SERVICE_URL, AB_GROUP_DELETE_ACTION, callBack);
    }

    /**
     * Only the group name is sent as changed, named by propertiesChanged GroupName; the guid stays
     * the same.
     */
    public void renameGroup(String guid, final String name) {
        final StringBuilder bld = buildEnvelopeHeader(GROUP_SAVE_TAG);
        bld.append("<soap:Body>");
        bld.append("    <ABGroupUpdate xmlns=\"").append(NAMESPACE).append("\">");
        bld.append("        <abId>00000000-0000-0000-0000-000000000000</abId>");
        bld.append("        <groups><Group>");
        bld.append("           <groupId>").append(guid).append("</groupId>");
        bld.append("           <groupInfo><name>").append(StringCodecUtil.escapeXml(name, false)).append("</name></groupInfo>");
        bld.append("           <propertiesChanged>GroupName</propertiesChanged>");
        bld.append("        </Group></groups>");

        bld.append("    </ABGroupUpdate>");
        bld.append("</soap:Body>");
        bld.append("</soap:Envelope>");

        final AddressBookSync.SoapCallback callBack = new AddressBookSync.SoapCallback() {
            @Override
            void onResponse(IHttpResponseClient response) {
                final String xml = SoapClient.readBody(response);
                final Document dom = SoapClient.parse(xml);
                if (null == dom) {
                    return;
                }
                final Element root = XmlUtils.findFirstByAttribute(dom.getDocumentElement(), "ABGroupUpdateResponse", "xmlns",
                        AddressBookSync.NAMESPACE);

                final OfflineMessageStore store = session.getStore();
                // As with delete, a successful update reply must be an empty response element.
                if (root == null || root.getChildNodes().getLength() > 0) {
                    store.reportError(new ServiceError("Error renaming group", extractFaultString(xml)));
                    return;
                }

                ContactRepository repo = ((ServiceContext)store.getServiceContext()).getContactRepository();
                final UidGroup groupItem;
                try {
                    groupItem = repo.getGroup(com.zalrelix.eim.model.ContactListType.MAIN_TYPE, guid);
                    // A new group object with the new name and the same guid is passed to the
                    // store together with the existing one it replaces.
                    store.renameGroup(factory.createUidGroup(name, guid), groupItem);
                } catch (EIMExceptionContainer E) {
                    SoapClient.logWarn(E.getMessage());
                }
            }

        };

        SoapClient.post(bld.toString(), AB_SERVICE_URL, AB_GROUP_UPDATE_ACTION, callBack);
    }

    /**
     * Builds the ABContactAdd body. A passport account is sent as passportName with
     * isMessengerUser true; an email account is sent as one messenger-enabled ContactEmail with
     * isMessengerUser false. The alias and invite blocks appear only when those arguments are
     * non-null.
     */
    private StringBuilder buildContactAddBody(final String uid, final String alias, final String invite, final boolean passportAccount) {
        final StringBuilder bld = new StringBuilder();
        bld.append("<soap:Body>");
        bld.append("<ABContactAdd xmlns=\"").append(NAMESPACE).append("\">");
        bld.append("<abId>00000000-0000-0000-0000-000000000000</abId>");
        bld.append("<contacts>");
        bld.append("<Contact xmlns=\"").append(NAMESPACE).append("\">");
        bld.append("<contactInfo>");
        bld.append("<contactType>Regular</contactType>");
        if (passportAccount) {
            bld.append("<passportName>").append(uid).append("</passportName>");
        } else {
            bld.append("<emails>");
            bld.append("<ContactEmail>");
            bld.append("<contactEmailType>Messenger2</contactEmailType>");
            bld.append("<email>").append(uid).append("</email>");
            bld.append("<isMessengerEnabled>true</isMessengerEnabled>");
            bld.append("<Capability>32</Capability>");
            bld.append("</ContactEmail>");
            bld.append("</emails>");
        }
        // The boolean is appended as text, so it becomes true or false matching the account kind.
        bld.append("<isMessengerUser>").append(passportAccount).append("</isMessengerUser>");
        // The alias and invite are XML-escaped, while the uid is inserted as given.
        if (null != alias) {
            bld.append("<annotations><Annotation>");
            bld.append("<Name>AB.NickName</Name>");
            bld.append("<Value>").append(StringCodecUtil.escapeXml(alias, false)).append("</Value>");
            bld.append("</Annotation></annotations>");
        }
        if (null != invite) {
            bld.append("<MessengerMemberInfo>");
            bld.append("<PendingAnnotations><Annotation>");
            bld.append("<Name>MSN.IM.InviteMessage</Name>");
            bld.append("<Value>").append(StringCodecUtil.escapeXml(invite, false)).append("</Value>");
            bld.append("</Annotation></PendingAnnotations>");
            bld.append("</MessengerMemberInfo>");
        }
        bld.append("</contactInfo>");
        bld.append("</Contact>");
        bld.append("</contacts>");
        bld.append("<options><EnableAllowListManagement>true</EnableAllowListManagement></options>");
        bld.append("</ABContactAdd>");
        bld.append("</soap:Body>");
        bld.append("</soap:Envelope>");
        return bld;
    }

    /**
     * Adds a contact as a passport account first. A reply saying the contact already exists, or a
     * passport failure for one of the listed domains, leads to a different follow-up request from
     * the same callback.
     */
    public void addContact(final UidUser uid, final String alias, final String invite) {
        // The lower-cased uid is used both in the request bodies and in the list records queued on
        // success.
        final String uidstr = ((UserAddress) uid).getLowerUid();
        // The header builder is kept unchanged, because insert(0, bld) copies its characters into
        // each body. That lets the retry below reuse the same header.
        final StringBuilder bld = buildEnvelopeHeader(CONTACT_SAVE_TAG);

        final AddressBookSync.SoapCallback callBack = new AddressBookSync.SoapCallback() {

            // start out adding as passport
            int listType = 1;

            @Override
            void onResponse(IHttpResponseClient response) {
                // a 500 with ContactAlreadyExists carries the existing contact id;
                // fetch its groups and update the existing contact instead
                if (response.getStatusCode() == 500) {
                    // The body is read to look for an errorcode; when the code is not the
                    // existing-contact one, handling continues below and the body is read again.
                    String xml = SoapClient.readBody(response);
                    String error = parseErrorCode(xml);

                    if (null != error && CONTACT_EXISTS_ERROR.equalsIgnoreCase(error)) {
                        Document dom = SoapClient.parse(xml);
                        // The existing contact's id comes from the first conflictObjectId element
                        // anywhere in the reply.
                        NodeList lcidNodes = dom.getElementsByTagName("conflictObjectId");

                        if (lcidNodes.getLength() > 0) {
                            final String lcid = XmlUtils.getElementText((Element) lcidNodes.item(0));
                            // For an existing contact, its group memberships are removed and its
                            // messenger flag and alias are updated. No ABContactAdd result is then
                            // processed.
                            fetchContactGroups(uid, lcid);
                            updateContactFlags(uidstr, lcid, alias, listType);
                            return;
                        }
                    }
                }

                // if the passport add failed and the uid is a Yahoo-capable address
                // (yahoo., rocketmail. or ymail. domain), retry it as an email contact
                if (response.getStatusCode() != 200 && listType == 1) {
                    // EmailDomains.getDomain takes the part after the at sign; the domain is
                    // lower-cased before the prefix test. listType is switched to 32 before
                    // resending, so a second failure falls through to the error handling below.
                    String domain = EmailDomains.getDomain(uidstr).toLowerCase();
                    if (domain.startsWith("yahoo.") || domain.startsWith("rocketmail.") || domain.startsWith("ymail.")) {
                        listType = 32;
                        // The email-form body is sent with the same header and this same callback.
                        SoapClient.post(buildContactAddBody(uidstr, alias, invite, false).insert(0, bld).toString(), AB_SERVICE_URL, AB_CONTACT_ADD_ACTION, this);
                        return;
                    }
                }

                // Every reply that reaches this point is read as an ABContactAdd result, including
                // failed ones, which end in reportError with the faultstring.
                final String xml = SoapClient.readBody(response);
                final OfflineMessageStore store = session.getStore();
                final Document dom = SoapClient.parse(xml);
                if (null == dom) {
                    return;
                }
                final Element root = XmlUtils.findFirstByAttribute(dom.getDocumentElement(), "ABContactAddResponse", "xmlns",
                        AddressBookSync.NAMESPACE);
                if (root == null) {
                    store.reportError(new ServiceError("Error adding contact to FL", extractFaultString(xml)));
                    return;
                }

                // grab lcid

                Element lcidElement = XmlUtils.getChildElementByPath(root, new String[]{"ABContactAddResult", "guid"});
                // The result guid is the new contact's id and is passed on in the list record.
                if (lcidElement == null) {
                    store.reportError(new ServiceError("Error adding contact to FL", extractFaultString(xml)));
                    return;
                }

                final String lcid = XmlUtils.getElementText(lcidElement);

                int status;

                ContactRepository repo = ((ServiceContext)store.getServiceContext()).getContactRepository();
                // A contact already on the deny list also gets a user-role request for that list.
                if (repo.isUserInGroup(uid, com.zalrelix.eim.model.ContactListType.DENY_TYPE)) {
                    queueUserRole(com.zalrelix.eim.model.ContactListType.DENY_TYPE, uid);
                }
                // Example: a contact already on the permit list gets a record with only the
                // forward value; otherwise the record carries forward OR allow, so adding also
                // permits it.
                if (repo.isUserInGroup(uid, com.zalrelix.eim.model.ContactListType.PERMIT_TYPE)) {
                    status = MsnListType.FORWARD.getValue();
                } else {
                    status = MsnListType.FORWARD.getValue() | MsnListType.ALLOW.getValue();
                }

                // forward, and allow unless already permitted
                queueMembershipRecord(status, uidstr, listType, lcid, alias);
            }

        };

        // The first attempt is always the passport form; listType in the callback starts at 1 to
        // match.
        SoapClient.post(buildContactAddBody(uidstr, alias, invite, true).insert(0, bld).toString(), AB_SERVICE_URL, AB_CONTACT_ADD_ACTION, callBack);

    }

    /**
     * Marks an existing contact as a messenger user, optionally setting its alias,
     * then queues its forward list entry.
     *
     * @param uid       user id
     * @param contactId LCID
     * @param nickname  alias or nickname, or null
     * @param flags     service type (1 passport, 32 email)
     */
    private void updateContactFlags(final String uid, final String contactId, final String nickname, final int flags) {
        // A null id fails at once, before any request is built.
        if (null == contactId) {
            throw new NullPointerException("id");
        }

        // The TIMER_TAG scenario is used for this update.
        final StringBuilder bld = buildEnvelopeHeader(TIMER_TAG);

        bld.append("<soap:Body>");
        bld.append("    <ABContactUpdate xmlns=\"").append(NAMESPACE).append("\">");
        bld.append("        <abId>00000000-0000-0000-0000-000000000000</abId>");
        bld.append("        <contacts>");
        bld.append("           <Contact xmlns=\"").append(NAMESPACE).append("\">");
        bld.append("               <contactId>").append(contactId).append("</contactId>");
        bld.append("               <contactInfo>");
        bld.append("                 <isMessengerUser>true</isMessengerUser>");
        // The nickname block and its matching propertiesChanged Annotation entry are added
        // together, so the service is told about exactly the fields that were sent.
        if (null != nickname) {
            bld.append("                 <annotations>");
            bld.append("                    <Annotation>");
            bld.append("                      <Name>AB.NickName</Name>");
            bld.append("                      <Value>").append(StringCodecUtil.escapeXml(nickname, false)).append("</Value>");
            bld.append("                    </Annotation>");
            bld.append("                 </annotations>");
        }
        bld.append("               </contactInfo>");
        bld.append("               <propertiesChanged>IsMessengerUser</propertiesChanged>");
        if (null != nickname) {
            bld.append("               <propertiesChanged>Annotation</propertiesChanged>");
        }
        bld.append("           </Contact>");
        bld.append("        </contacts>");
        bld.append("    </ABContactUpdate>");
        bld.append("</soap:Body>");
        bld.append("</soap:Envelope>");

        final AddressBookSync.SoapCallback callBack = new AddressBookSync.SoapCallback() {

            @Override
            void onResponse(IHttpResponseClient response) {
                final OfflineMessageStore store = session.getStore();
                final String xml = SoapClient.readBody(response);
                final Document dom = SoapClient.parse(xml);
                if (null == dom) {
                    return;
                }
                final Element root = XmlUtils.findFirstByAttribute(dom.getDocumentElement(), "ABContactUpdateResponse", "xmlns",
                        AddressBookSync.NAMESPACE);
                // As with other updates, success means an empty response element.
                if (root == null || root.getChildNodes().getLength() > 0) {
                    store.reportError(new ServiceError("Error updating contact", extractFaultString(xml)));
                    return;
                }
                // Queues only the forward value with no lcid, carrying the service type that
                // addContact was using when the conflict was seen.
                queueMembershipRecord(MsnListType.FORWARD.getValue(), uid, flags, null, nickname);
            }

        };

        SoapClient.post(bld.toString(), AB_SERVICE_URL, AB_CONTACT_UPDATE_ACTION, callBack);
    }

    /**
     * Sends only the AB.NickName annotation as changed. The nickname is XML-escaped, so escapeXml
     * receives whatever the caller passes.
     */
    public void updateContactAlias(final UidUser uid, final String contactId, final String nickname) {

        final StringBuilder bld = buildEnvelopeHeader(TIMER_TAG);
        bld.append("<soap:Body>");
        bld.append("    <ABContactUpdate xmlns=\"").append(NAMESPACE).append("\">");
        bld.append("        <abId>00000000-0000-0000-0000-000000000000</abId>");
        bld.append("        <contacts>");
        bld.append("           <Contact xmlns=\"").append(NAMESPACE).append("\">");
        bld.append("               <contactId>").append(contactId).append("</contactId>");
        bld.append("               <contactInfo>");
        bld.append("                 <annotations>");
        bld.append("                    <Annotation>");
        bld.append("                      <Name>AB.NickName</Name>");
        bld.append("                      <Value>").append(StringCodecUtil.escapeXml(nickname, false)).append("</Value>");
        bld.append("                    </Annotation>");
        bld.append("                 </annotations>");
        bld.append("               </contactInfo>");
        bld.append("               <propertiesChanged>Annotation</propertiesChanged>");
        bld.append("           </Contact>");
        bld.append("        </contacts>");
        bld.append("    </ABContactUpdate>");
        bld.append("</soap:Body>");
        bld.append("</soap:Envelope>");

        final AddressBookSync.SoapCallback callBack = new AddressBookSync.SoapCallback() {
            @Override
            void onResponse(IHttpResponseClient response) {
                final OfflineMessageStore store = session.getStore();
                final String xml = SoapClient.readBody(response);
                final Document dom = SoapClient.parse(xml);
                if (null == dom) {
                    return;
                }
                final Element root = XmlUtils.findFirstByAttribute(dom.getDocumentElement(), "ABContactUpdateResponse", "xmlns",
                        AddressBookSync.NAMESPACE);
                // The local details change only after the service reports an empty, successful
                // update response.
                if (root == null || root.getChildNodes().getLength() > 0) {
                    store.reportError(new ServiceError("Error updating contact", extractFaultString(xml)));
                    return;
                }

                // without a uid there are no details to update
                if (null != uid) {
                    store.updateDetails(uid, EIMDetailsUser.createDetailsAlias(nickname));
                }
            }

        };

        SoapClient.post(bld.toString(), AB_SERVICE_URL, AB_CONTACT_UPDATE_ACTION, callBack);
    }

    /**
     * Fetches the groups of an existing contact and removes the contact from each of them.
     */
    private void fetchContactGroups(final UidUser uid, final String contactId) {
        // A null id fails at once, as in updateContactFlags.
        if (null == contactId) {
            throw new NullPointerException("id");
        }

        // The query asks for one contact by id, and only the group guids of that contact are read
        // from the reply.
        final StringBuilder bld = buildEnvelopeHeader(INITIAL_TAG);
        bld.append("<soap:Body>");
        bld.append("    <ABFindByContacts xmlns=\"").append(NAMESPACE).append("\">");
        bld.append("        <abId>00000000-0000-0000-0000-000000000000</abId>");
        bld.append("        <abView>Full</abView>");
        bld.append("        <deltasOnly>false</deltasOnly>");
        bld.append("        <dynamicItemView>Gleam</dynamicItemView>");
        bld.append("        <contactIds>");
        bld.append("           <guid>").append(contactId).append("</guid>");
        bld.append("        </contactIds>");
        bld.append("    </ABFindByContacts>");
        bld.append("</soap:Body>");
        bld.append("</soap:Envelope>");

        final AddressBookSync.SoapCallback callBack = new AddressBookSync.SoapCallback() {

            @Override
            void onResponse(IHttpResponseClient response) {
                final OfflineMessageStore store = session.getStore();
                final String xml = SoapClient.readBody(response);

                final Document dom = SoapClient.parse(xml);
                if (null == dom) {
                    return;
                }
                final Element root = XmlUtils.findFirstByAttribute(dom.getDocumentElement(), "ABFindByContactsResponse", "xmlns",
                        AddressBookSync.NAMESPACE);
                if (root == null) {
                    store.reportError(new ServiceError("Error getting contact info", extractFaultString(xml)));
                    return;
                }

                // The path collects every guid under groupIds of the returned contacts, so a
                // contact with no groups yields an empty list and no further requests.
                final List<Element> guidList = XmlUtils.getChildElementsByPath(root, new String[]{"ABFindByContactsResult", "contacts",
                        "Contact", "contactInfo", "groupIds", "guid"});

                for (final Element guidElement : guidList) {
                    final String gid = XmlUtils.getElementText(guidElement);
                    // Each group removal is a separate request with updateModel false, so the
                    // local model is not changed here.
                    removeContactFromGroup(uid, contactId, gid, false);
                }

            }

        };

        SoapClient.post(bld.toString(), AB_SERVICE_URL, AB_FIND_BY_CONTACTS_ACTION, callBack);
    }

    /**
     * Enqueues a command to add a membership to the contact.
     */
    final void queueMembershipRecord(final int status, final String uid, final int serviceType,
                                     final String lcid, final String alias) {

        // Wraps the list change in an AddListCommand on the store's request queue. status is the
        // combined list value and serviceType is the 1 or 32 code. lcid and alias may be null, as
        // the callers pass them.
        final OfflineMessageStore store = session.getStore();
        final AddListCommand listCmd = new AddListCommand(store.getRequestQueue());
        listCmd.setList(uid, status, serviceType, lcid, alias);
        store.enqueue(listCmd);
    }

    /**
     * Queues a UserRoleRequest for one user and one model list type, used when a user's place on
     * that list must be updated after a service change.
     */
    private void queueUserRole(com.zalrelix.eim.model.ContactListType listType, UidUser uid) {
        final OfflineMessageStore store = session.getStore();
        final UserRoleRequest userRoleRequest = new UserRoleRequest(store.getRequestQueue());
        userRoleRequest.configure(listType, uid);
        store.enqueue(userRoleRequest);
    }


    /**
     * Removes a contact from one group. A null groupId instead deletes the whole contact through
     * removeContact.
     */
    public void removeContactFromGroup(final UidUser uid, final String contactId, final String groupId, final boolean updateModel) {

        if (groupId == null) {
            removeContact(uid, contactId);
            return;
        }

        // The contact and group ids are inserted as given into an ABGroupContactDelete body.
        final StringBuilder bld = buildEnvelopeHeader(TIMER_TAG);
        bld.append("<soap:Body>");
        bld.append("<ABGroupContactDelete xmlns=\"").append(NAMESPACE).append("\">");
        bld.append("<abId>00000000-0000-0000-0000-000000000000</abId>");
        bld.append("<contacts><Contact>").append("<contactId>").append(contactId).append("</contactId>").append("</Contact></contacts>");
        bld.append("<groupFilter><groupIds>");
        bld.append("<guid>").append(groupId).append("</guid>");
        bld.append("</groupIds></groupFilter>");
        bld.append("</ABGroupContactDelete>");
        bld.append("</soap:Body>");
        bld.append("</soap:Envelope>");

        final AddressBookSync.SoapCallback callBack = new AddressBookSync.SoapCallback() {
            @Override
            void onResponse(IHttpResponseClient response) {
                final String xml = SoapClient.readBody(response);

                final Document dom = SoapClient.parse(xml);
                if (null == dom) {
                    return;
                }

                final OfflineMessageStore store = session.getStore();
                final Element root = XmlUtils.findFirstByAttribute(dom.getDocumentElement(), "ABGroupContactDeleteResponse", "xmlns",
                        AddressBookSync.NAMESPACE);
                // Success again means an empty response element.
                if (root == null || root.getChildNodes().getLength() > 0) {
                    store.reportError(new ServiceError("Error removing contact", extractFaultString(xml)));
                    return;
                }

                // Callers that have already updated the model, such as fetchContactGroups, pass
                // false to skip this step.
                if (updateModel) {
                    ContactRepository repo = ((ServiceContext)store.getServiceContext()).getContactRepository();
                    try {
                        final UidGroup group = repo.getGroup(com.zalrelix.eim.model.ContactListType.MAIN_TYPE, groupId);
                        // The group is found by id in the main list and passed with the user to
                        // updateGroupMembership. A lookup failure is only logged.
                        store.updateGroupMembership(uid, group, com.zalrelix.eim.model.ContactListType.MAIN_TYPE);
                    } catch (EIMExceptionContainer E) {
                        SoapClient.logWarn(E.getMessage());
                    }
                }
            }

        };

        SoapClient.post(bld.toString(), AB_SERVICE_URL, AB_GROUP_CONTACT_DELETE_ACTION, callBack);

    }

    /**
     * Deletes the contact from the address book by id. On success, queues the main-list role
     * update and, if the user is on the permit list, the permit-list update too.
     */
    private void removeContact(final UidUser uid, final String contactId) {

        final StringBuilder bld = buildEnvelopeHeader(TIMER_TAG);
        bld.append("<soap:Body>");
        bld.append("<ABContactDelete xmlns=\"").append(NAMESPACE).append("\">");
        bld.append("<abId>00000000-0000-0000-0000-000000000000</abId>");
        bld.append("<contacts><Contact>").append("<contactId>").append(contactId).append("</contactId>").append("</Contact></contacts>");
        bld.append("</ABContactDelete>");
        bld.append("</soap:Body>");
        bld.append("</soap:Envelope>");

        final AddressBookSync.SoapCallback callBack = new AddressBookSync.SoapCallback() {

            @Override
            void onResponse(IHttpResponseClient response) {
                final String xml = SoapClient.readBody(response);

                final Document dom = SoapClient.parse(xml);
                if (null == dom) {
                    return;
                }
                final OfflineMessageStore store = session.getStore();
                final Element root = XmlUtils.findFirstByAttribute(dom.getDocumentElement(), "ABContactDeleteResponse", "xmlns",
                        AddressBookSync.NAMESPACE);
                // A non-empty or missing response element is reported as an error, and no role
                // updates are queued.
                if (root == null || root.getChildNodes().getLength() > 0) {
                    store.reportError(new ServiceError("Error removing contact", extractFaultString(xml)));
                    return;
                }

                // update the main list, and the permit list if the user is on it
                queueUserRole(com.zalrelix.eim.model.ContactListType.MAIN_TYPE, uid);
                ContactRepository repo = ((ServiceContext)store.getServiceContext()).getContactRepository();
                if (repo.isUserInGroup(uid, com.zalrelix.eim.model.ContactListType.PERMIT_TYPE)) {
                    queueUserRole(com.zalrelix.eim.model.ContactListType.PERMIT_TYPE, uid);
                }
            }

        };

        SoapClient.post(bld.toString(), AB_SERVICE_URL, AB_CONTACT_DELETE_ACTION, callBack);

    }

    /**
     * Builds an AddMember or DeleteMember body for one member of one role. Example: adding an
     * email uid to Allow gives xsi:type EmailMember, Type Email, a BuddyType annotation of 32: and
     * the uid inside an Email element. A passport uid gives PassportMember and a PassportName
     * element.
     */
    private StringBuilder buildMembershipBody(final boolean add, final String list, final String uid, final boolean passportAccount) {
        final StringBuilder bld = new StringBuilder();
        final String action = add ? "AddMember" : "DeleteMember";
        final String messengerMemberType = passportAccount ? "Passport" : "Email";
        // An email member's element name equals its member type, Email; a passport member uses
        // PassportName instead of Passport.
        final String typeElement = passportAccount ? "PassportName" : messengerMemberType;
        bld.append("<soap:Body>");
        bld.append("<").append(action).append(" xmlns=\"").append(NAMESPACE).append("\">");
        bld.append("<serviceHandle><Id>0</Id><Type>Messenger</Type><ForeignId></ForeignId></serviceHandle>");
        bld.append("<memberships><Membership>");
        bld.append("<MemberRole>").append(list).append("</MemberRole>");
        bld.append("<Members><Member xsi:type=\"").append(messengerMemberType).append("Member\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");
        bld.append("<Type>").append(messengerMemberType).append("</Type><State>Accepted</State>");
        // The buddy type annotation is sent only when adding an email member, never on delete or
        // for passport members.
        if (!passportAccount && add) {
            bld.append("<Annotations><Annotation><Name>MSN.IM.BuddyType</Name><Value>32:</Value></Annotation></Annotations>");
        }
        bld.append("<").append(typeElement).append(">").append(uid).append("</").append(typeElement).append("></Member></Members>");
        bld.append("</Membership></memberships>");
        bld.append("</").append(action).append(">");
        bld.append("</soap:Body>");
        bld.append("</soap:Envelope>");

        return bld;
    }

    /**
     * Adds a user to a list as specified.  The list attribute specify either allow or block.
     */
    public void addMembership(final UidUser uid, final MsnListType list) {

        // Only Allow and Block can be changed through membership requests; any other list is
        // logged and ignored.
        if (MsnListType.ALLOW != list && MsnListType.BLOCK != list) {
            SoapClient.logWarn("Ignore addMembership request - bad list: " + list);
            return;
        }

        final OfflineMessageStore store = session.getStore();
        // The lower-cased uid is used in both request bodies and in the record queued on success.
        final String lowerUid = ((UserAddress) uid).getLowerUid();
        // service type of the uid, 1 for passport
        final int memberType = ProtocolMapper.typeFromService(((UserAddress) uid).getProtocol());

        // Kept unchanged so the retry can copy it again with insert(0, bld).
        final StringBuilder bld = buildEnvelopeHeader(BLOCK_UNBLOCK_TAG);

        // The role name is Block for the block list and Allow otherwise, matching the MemberRole
        // values in membership replies.
        final String roleName = MsnListType.BLOCK == list ? "Block" : "Allow";

        // The first attempt uses the passport form only when the uid's service maps to type 1;
        // other services start in email form.
        SoapClient.post(buildMembershipBody(true, roleName, lowerUid,
                        memberType == 1).insert(0, bld).toString()
                , SHARING_SERVICE_URL
                , ADD_MEMBER_ACTION, new SoapCallback() {

                    // the service type to add to a list, starts as the uid's own, may switch to email
                    int listType = memberType;

                    @Override
                    void onResponse(final IHttpResponseClient response) {

                        // if the passport add failed and the uid is a Yahoo-capable address
                        // (yahoo., rocketmail. or ymail. domain), retry it as an email member
                        if (response.getStatusCode() != 200 && listType == 1) {

                            // Retry applies only while still in passport form and only for the
                            // listed domains, as in addContact. The switch to 32 before resending
                            // stops a second retry.
                            final String domain = EmailDomains.getDomain(lowerUid).toLowerCase();
                            if (domain.startsWith("yahoo.") || domain.startsWith("rocketmail.")
                                    || domain.startsWith("ymail.")) {
                                listType = 32;
                                SoapClient.post(buildMembershipBody(true, roleName, lowerUid,
                                                false).insert(0, bld).toString(),
                                        SHARING_SERVICE_URL,
                                        ADD_MEMBER_ACTION, this);
                                return;
                            }
                        }

                        final String xml = SoapClient.readBody(response);

                        final Document dom = SoapClient.parse(xml);
                        if (null == dom) {
                            return;
                        }

                        Element root = XmlUtils.findFirstByAttribute(dom.getDocumentElement(), "AddMemberResponse", "xmlns",
                                AddressBookSync.NAMESPACE);
                        // Success needs an empty AddMemberResponse; anything else is reported with
                        // the faultstring.
                        if (root == null || root.getChildNodes().getLength() > 0) {
                            store.reportError(new ServiceError("Error adding membership", extractFaultString(xml)));
                            return;
                        }

                        ContactRepository repo = ((ServiceContext)store.getServiceContext()).getContactRepository();

                        // if the contact is on the opposite list, update that list too
                        final com.zalrelix.eim.model.ContactListType otherListType =
                                MsnListType.ALLOW == list
                                        ? com.zalrelix.eim.model.ContactListType.DENY_TYPE
                                        : com.zalrelix.eim.model.ContactListType.PERMIT_TYPE;

                        // Example: blocking a user currently on the permit list queues a user-role
                        // request for the permit list, followed by a record with the block value.
                        if (repo.isUserInGroup(uid, otherListType)) {
                            queueUserRole(otherListType, uid);
                        }

                        // The record's service type is the one the successful attempt used, which
                        // may be 32 after a retry.
                        queueMembershipRecord(list.getValue(), lowerUid, listType, null, null);
                    }
                }
        );


    }


    /**
     * Removes a user from Allow or Block. Removing a main-list contact from Allow is turned into
     * adding it to Block.
     */
    public void removeMembership(final UidUser uid, final MsnListType list) {

        if (MsnListType.ALLOW != list && MsnListType.BLOCK != list) {
            SoapClient.logWarn("Ignore removeMembership request - bad list: " + list);
            return;
        }

        // The repository is read before any request, to decide whether the removal becomes a
        // block.
        ContactRepository repo = ((ServiceContext)session.getStore().getServiceContext()).getContactRepository();

        // removing a main list contact from Allow blocks it instead
        if (MsnListType.ALLOW == list && repo.isUserInGroup(uid, com.zalrelix.eim.model.ContactListType.MAIN_TYPE)) {
            // No DeleteMember request is sent in this case; addMembership handles the whole
            // change.
            addMembership(uid, MsnListType.BLOCK);
            return;
        }

        final String lowerUid = ((UserAddress) uid).getLowerUid();
        final EIMUidService service = ((UserAddress) uid).getProtocol();

        final StringBuilder bld = buildEnvelopeHeader(BLOCK_UNBLOCK_TAG);
        final String roleName = MsnListType.BLOCK == list ? "Block" : "Allow";

        // Here the passport form is chosen by the service being EIMUidService.MSN, and no email
        // retry follows a failure.
        bld.append(buildMembershipBody(false, roleName, lowerUid,
                service == EIMUidService.MSN));

        SoapClient.post(bld.toString(), SHARING_SERVICE_URL,
                DELETE_MEMBER_ACTION, new SoapCallback() {

                    @Override
                    void onResponse(IHttpResponseClient response) {
                        final String xml = SoapClient.readBody(response);

                        final Document dom = SoapClient.parse(xml);
                        if (null == dom) {
                            return;
                        }

                        final Element root = XmlUtils.findFirstByAttribute(dom.getDocumentElement(), "DeleteMemberResponse", "xmlns",
                                AddressBookSync.NAMESPACE);
                        final OfflineMessageStore store = session.getStore();

                        // A missing or non-empty DeleteMemberResponse is reported, and no commands
                        // are queued.
                        if (root == null || root.getChildNodes().getLength() > 0) {
                            store.reportError(new ServiceError("Error removing membership", extractFaultString(xml)));
                            return;
                        }

                        ContactRepository repo = ((ServiceContext)store.getServiceContext()).getContactRepository();

                        // The user's entry on the list it left is refreshed first.
                        queueUserRole(ProtocolMapper.toListType(list), uid);

                        // a main list contact is moved to the opposite list
                        if (repo.isUserInGroup(uid, com.zalrelix.eim.model.ContactListType.MAIN_TYPE)) {
                            // Example: removing a main-list contact from Block queues a record
                            // with the allow value, so a contact that stays on the main list
                            // always ends up on one of the two lists.
                            final MsnListType otherListType = MsnListType.ALLOW == list
                                    ? MsnListType.BLOCK : MsnListType.ALLOW;
                            int memberType = ProtocolMapper.typeFromService(((UserAddress) uid).getProtocol());

                            // The service type is recomputed from the uid's protocol, as in
                            // addMembership.
                            queueMembershipRecord(otherListType.getValue(), lowerUid,
                                    memberType, null, null);
                        }
                    }
                }
        );
    }


    /**
     * Assigns a contact (by LCID) to an existing group.
     */
    public void addContactToGroup(final UidUser uid, final String contactId, final UidGroup group) {
        // Adds a contact to one group, using the group's getNameAlternative value as the guid sent
        // to the service.
        final OfflineMessageStore store = session.getStore();
        final StringBuilder bld = buildEnvelopeHeader(GROUP_SAVE_TAG);
        bld.append("<soap:Body>");
        bld.append("    <ABGroupContactAdd xmlns=\"").append(NAMESPACE).append("\">");
        bld.append("        <abId>00000000-0000-0000-0000-000000000000</abId>");
        bld.append("        <contacts><Contact><contactId>").append(contactId).append("</contactId></Contact></contacts>");
        bld.append("        <groupFilter><groupIds>");
        bld.append("           <guid>").append(group.getNameAlternative()).append("</guid>");
        bld.append("        </groupIds></groupFilter>");
        bld.append("    </ABGroupContactAdd>");
        bld.append("</soap:Body>");
        bld.append("</soap:Envelope>");

        final AddressBookSync.SoapCallback callBack = new AddressBookSync.SoapCallback() {

            @Override
            void onResponse(IHttpResponseClient response) {
                final String xml = SoapClient.readBody(response);

                final Document dom = SoapClient.parse(xml);
                if (null == dom) {
                    return;
                }

                final Element root = XmlUtils.findFirstByAttribute(dom.getDocumentElement(), "ABGroupContactAddResponse", "xmlns",
                        AddressBookSync.NAMESPACE);
                // A missing response element is reported; a response without a result guid is
                // ignored without an error.
                if (root == null) {
                    store.reportError(new ServiceError("Error adding contact to group", extractFaultString(xml)));
                    return;
                }
                final Element lcidElement = XmlUtils.getChildElementByPath(root, new String[]{"ABGroupContactAddResult", "guid"});

                // The store receives a user built from the uid by the contact manager, together
                // with the target group, for the main list.
                if (lcidElement != null) {
                    store.updateGroupMembership(ContactManager.getInstance().createUser(uid), group,
                            com.zalrelix.eim.model.ContactListType.MAIN_TYPE);
                }

            }

        };

        SoapClient.post(bld.toString(), AB_SERVICE_URL, AB_GROUP_CONTACT_ADD_ACTION, callBack);

    }

    /**
     * Phases of the start-up chain in fetchMemberships. REQ_AB_CREATE is entered only while an
     * address book is being created after a failure.
     */
    enum RequestPhase {
        REQ_MEMBERS, REQ_AB_CREATE, REQ_AB_FIND;
    }

    /**
     * An inner class, so every callback can reach this instance's session. Transport errors go to
     * the store's reportException, while subclasses handle replies in onResponse.
     */
    abstract class SoapCallback extends SoapResponseHandler {

        @Override
        void onError(Throwable e) {
            session.getStore().reportException(e);
        }

        /**
         * The text of the faultstring of a SOAP fault reply, or null if the reply holds none.
         */
        String extractFaultString(String xml) {
            // Parses the reply on its own, so it works even when the caller's DOM lookup failed.
            // It returns null for a reply that does not parse.
            Document dom = SoapClient.parse(xml);
            if (null == dom) {
                return null;
            }
            // The element is matched by tag name only, anywhere in the document, and the first one
            // wins.
            NodeList faults = dom.getElementsByTagName("faultstring");
            return (faults.getLength() == 0) ? null : XmlUtils.getElementText((Element) faults.item(0));
        }
    }


    /**
     * Holds the members parsed for one role, split by account kind, plus invite messages keyed by
     * the member name for both kinds.
     */
    private class RoleMembers {

        private final MsnListType role;
        private final String name;
        /**
         * The lists keep insertion order and allow duplicates. applyContacts removes matched
         * entries and applyMembershipLists reads the rest by index.
         */
        private final List<String> passportMembers = new Vector<String>();
        private final List<String> emailMembers = new Vector<String>();

        /**
         * Passport names and email addresses share this map, so the same string in both lists has
         * one message.
         */
        private final Map<String, String> inviteMessages = new HashMap<String, String>();

        RoleMembers(String name, MsnListType role) {
            this.name = name;
            this.role = role;
        }

        String getName() {
            return name;
        }

        void addPassportMember(String uid) {
            passportMembers.add(uid);
        }

        List<String> getPassportMembers() {
            return passportMembers;
        }

        void addEmailMember(String email) {
            emailMembers.add(email);
        }

        List<String> getEmailMembers() {
            return emailMembers;
        }

        /**
         * A later message for the same name replaces the earlier one.
         */
        void setInviteMessage(String uid, String message) {
            inviteMessages.put(uid, message);
        }

        /**
         * Returns null when no message was recorded for the name, which callers pass on as a null
         * invite message.
         */
        String getInviteMessage(String uid) {
            return inviteMessages.get(uid);
        }
    }
}

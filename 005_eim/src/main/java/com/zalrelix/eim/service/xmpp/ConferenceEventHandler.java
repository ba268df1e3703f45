/*
 * Drives multi-user chat rooms over the client's XMPP connection by turning conference requests
 * into presence, message and owner IQ stanzas. Creating a room is a chain of one-shot listeners.
 * The join presence reply triggers a request for the configuration form, the form reply is filled
 * in and submitted, and the submit reply produces the final connect or failure event. Each
 * listener removes itself on its first matching packet and is registered before its stanza is
 * sent. Results reach the rest of the program only through the client's notifyListeners.
 */
package com.zalrelix.eim.service.xmpp;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.conference.EIMReasonConference;
import com.zalrelix.eim.conference.EIMTypeConference;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.IEIMPropertiesIdent;
import com.zalrelix.eim.model.StatusMessage;
import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.model.conference.Conference;
import com.zalrelix.eim.model.conference.ConferenceConnect;
import com.zalrelix.eim.model.conference.ConferenceConnectRequest;
import com.zalrelix.eim.model.conference.ConferenceCreateRequest;
import com.zalrelix.eim.model.conference.ConferenceDisconnectEvent;
import com.zalrelix.eim.model.conference.ConferenceFailedEvent;
import com.zalrelix.eim.model.conference.ConferenceInviteRequest;
import com.zalrelix.eim.model.conference.ConferenceInviteResponseRequest;
import com.zalrelix.eim.model.conference.ConferenceLeaveRequest;
import com.zalrelix.eim.model.conference.ConferenceRequest;
import com.zalrelix.eim.model.conference.ConferenceSendRequest;
import com.zalrelix.eim.model.conference.ConferenceUid;
import com.zalrelix.eim.model.exception.CodecException;
import com.zalrelix.eim.service.xmpp.chat.AbstractXmppConnection;
import com.zalrelix.eim.service.xmpp.chat.PacketListener;
import com.zalrelix.eim.service.xmpp.chat.extension.DataForm;
import com.zalrelix.eim.service.xmpp.chat.extension.FormField;
import com.zalrelix.eim.service.xmpp.chat.extension.conference.ConferenceInviteExtension;
import com.zalrelix.eim.service.xmpp.chat.extension.protocol.MucJoinExtension;
import com.zalrelix.eim.service.xmpp.chat.extension.protocol.MucOwnerIQ;
import com.zalrelix.eim.service.xmpp.chat.extension.protocol.MucUserExtension;
import com.zalrelix.eim.service.xmpp.chat.filter.AndFilter;
import com.zalrelix.eim.service.xmpp.chat.filter.FromFilter;
import com.zalrelix.eim.service.xmpp.chat.outgoing.OutgoingPacket;
import com.zalrelix.eim.service.xmpp.chat.filter.PacketTypeFilter;
import com.zalrelix.eim.service.xmpp.error.ExtensionElement;
import com.zalrelix.eim.service.xmpp.error.IQ;
import com.zalrelix.eim.service.xmpp.error.Message;
import com.zalrelix.eim.service.xmpp.error.PresencePacket;
import com.zalrelix.eim.service.xmpp.error.Stanza;
import com.zalrelix.eim.service.xmpp.chat.util.FormUtils;
import com.zalrelix.eim.service.xmpp.util.ChatHelper;

import java.util.Iterator;
import java.util.Set;

/**
 * Conference event handling.
 */
public class ConferenceEventHandler {
    /**
     * Class logger.
     */
    private final static EIMLogger logger = EIMLogger.getInstance();
    //-----------------------------------------------------------------------------------------------------------
    //
    //	 	CONSTANTS
    //
    //-----------------------------------------------------------------------------------------------------------
    public static final String PASS_HASH_KEY = "Pass.Hash.Key";
    //-----------------------------------------------------------------------------------------------------------
    //
    //	 	VARIABLES
    //
    //-----------------------------------------------------------------------------------------------------------
    /**
     * The client context.
     */
    private XmppClient context;
    //-----------------------------------------------------------------------------------------------------------
    //
    //	 	CONSTRUCTION
    //
    //-----------------------------------------------------------------------------------------------------------

    /**
     * Create Event Handler.
     *
     * @param context the context.
     */
    ConferenceEventHandler(final XmppClient context) {
        // The client supplies the roster, the connection and notifyListeners used by every handler
        // here.
        this.context = context;
    }

    /**
     * Posts a message to the room as a groupchat message addressed to the room name. No reply
     * listener is registered, so no result event follows.
     */
    void onConferenceStart(final ConferenceSendRequest event) {
        // The roster must be an XmppHtmlWriter; any other roster type makes this cast throw
        // ClassCastException before anything is sent.
        XmppHtmlWriter writer = (XmppHtmlWriter) context.getRoster();
        String request = event.getUidConference().getName();
        Message message = new Message(request, Message.MessageType.groupchat);
        // The helper gets the writer, the stanza and the event's message before the send below, so
        // whatever it adds to the stanza is in place when it goes out.
        ChatHelper.sendChatMessage(writer, message, event.getMessage());
        context.getConnection().sendPacket(message);
    }

    void onParticipantLeft(final IEIMPropertiesIdent identity, final ConferenceLeaveRequest event) {
        PresencePacket pr = new PresencePacket(PresencePacket.PresenceType.unavailable);
        String to = event.getUidConference().getName();
        String user = identity.getName();
        // Leaving is signalled by unavailable presence to the occupant address "room/nick", for
        // example "room@host/alice". There is no listener, so the leave produces no event here.
        pr.setTo(to + "/" + user);
        context.getConnection().sendPacket((Stanza) pr);
    }

    void onInvitation(final IEIMPropertiesIdent identity, final ConferenceInviteResponseRequest event) {
        // A declined invitation goes back to the room as a message whose muc#user invite element
        // carries the inviter and the decline text. An accepted one joins the room through
        // joinRoom.
        if (!event.getAccepted()) {
            // Rejection
            String userFrom = (String) event.getProperty().get("UserInviter");

            // With no status message the reason is null, so the invite element carries no decline
            // text.
            String rejection = event.getMessage() != null ? event.getMessage().getText()
                    : null;
            // The message is addressed to the room name only, not to an occupant address.
            Message message = new Message(event.getUidConference().getName());
            MucUserExtension mucUser = new MucUserExtension();
            MucUserExtension.MucInvite mucInvite = new MucUserExtension.MucInvite();
            mucInvite.setFrom(userFrom);
            mucInvite.setReason(rejection);
            mucUser.setInvite(mucInvite);
            message.addExtension(mucUser);
            context.getConnection().sendPacket(message);
        } else {
            // Acceptation
            String password = (String) event.getProperty().get(PASS_HASH_KEY);
            ConferenceInviteExtension inviteExt = new ConferenceInviteExtension();
            // Both limits are set to zero on the extension that joinRoom embeds in the join
            // presence.
            inviteExt.setMaxChars(0);
            inviteExt.setMaxStanzas(0);
            // The password is read from the property map under PASS_HASH_KEY and may be null;
            // joinRoom then sends the presence without one.
            joinRoom(event,
                    event.getUidConference().getName(),
                    identity.getName(),
                    password,
                    inviteExt,
                    EIMTypeConference.Invited);
        }
    }

    /**
     * Joins using the password carried by the request. getPassword() must not be null here,
     * because new String on a null array throws NullPointerException.
     */
    void onPasswordInvitation(final IEIMPropertiesIdent identity, final ConferenceConnectRequest event) {
        joinRoom(event,
                event.getUidConference().getName(),
                identity.getName(),
                new String(event.getPassword()),
                null, EIMTypeConference.Invited);
    }

    /**
     * Starts room creation by joining as the caller's nickname. The JoinResultListener registered
     * here continues the chain with the configuration request.
     */
    void onParticipantJoin(final IEIMPropertiesIdent identity, final ConferenceCreateRequest event) {
        String nickname = identity.getName();
        String roomSubject = event.getUidConference().getName();
        // The nickname is checked before any listener or stanza exists, so a blank name leaves the
        // connection untouched.
        if (nickname == null || nickname.equals("")) {
            throw new IllegalArgumentException(
                    "Nickname must not be null or blank.");
        }

        PresencePacket packet = new PresencePacket(PresencePacket.PresenceType.available);
        packet.setTo(roomSubject + "/" + nickname);

        MucJoinExtension extension = new MucJoinExtension();
        // The password element is added only when the request has one; otherwise the join carries
        // an empty MUC extension.
        if (event.getPassword() != null) {
            extension.setPassword(new String(event.getPassword()));
        }
        packet.addExtension(extension);

        // Only presence stanzas whose sender is exactly "room/nick" reach the listener, so
        // presences from other occupants are ignored.
        AndFilter joinResultFilter = new AndFilter(new FromFilter(roomSubject + "/" + nickname), new PacketTypeFilter(PresencePacket.class));

        // The listener is added before the send so that a fast server reply cannot arrive
        // unobserved.
        context.getConnection().addPacketListener(new JoinResultListener(event), joinResultFilter);
        context.getConnection().sendPacket((Stanza) packet);
    }

    void onMembersChanged(final IEIMPropertiesIdent identity, final ConferenceInviteRequest event) {
        // The reason defaults to an empty string. It stays empty when there is no message or when
        // the HTML conversion fails.
        String reason = "";
        try {
            StatusMessage msg = event.getMessage();
            if (null != msg) {
                reason = ((XmppHtmlWriter) context.getRoster())
                        .htmlToPlain(msg).getText();
            }
        } catch (CodecException e) {
            // A conversion failure is only logged; the invitations are still sent, with the empty
            // reason.
            logger.traceWarnWithError(EIMLogger.LogModule.XMPP_GTC, DbgEx.toString(this), e);
        }
        String roomJid;

        roomJid = event.getUidConference().getName();
        // The raw double cast is unchecked, so an element that is not a UidUser only fails with
        // ClassCastException inside the loop.
        Set<UidUser> invitedusers = (Set<UidUser>) (Set) event.getInvitedUsers();
        // One message is sent per invited user, each to the room itself. An empty set sends
        // nothing.
        for (UidUser invitedUser : invitedusers) {
            String to = invitedUser.getName();

            Message msg = new Message();
            msg.setTo(roomJid);

            MucUserExtension mucUser = new MucUserExtension();

            // Each message carries a single muc#user item holding the invitee's JID and the shared
            // reason.
            MucUserExtension.MucItem invite = new MucUserExtension.MucItem();
            invite.setJid(to);
            invite.setReason(reason);
            mucUser.addItem(invite);
            msg.addExtension(mucUser);
            context.getConnection().sendPacket(msg);

        }
    }

    /**
     * Sends the join presence and then notifies ConferenceConnect at once, without waiting for the
     * server. Errors arrive later through InvitationResultListener as a disconnect event, so a
     * failed join shows up as a connect followed by a disconnect.
     */
    private final void joinRoom(final ConferenceRequest event, final String roomJid,
                                final String user, final String password, final ConferenceInviteExtension inviteExt,
                                final EIMTypeConference type) {
        // Create the presence packet.
        PresencePacket presence = new PresencePacket(PresencePacket.PresenceType.available);
        // The presence goes to the occupant address "room/user", and that same string is used for
        // the reply filter below.
        presence.setTo(roomJid + "/" + user);
        // Indicate the the client supports MUC
        MucJoinExtension mucElement = new MucJoinExtension();
        if (password != null) {
            mucElement.setPassword(password);
        }
        if (inviteExt != null) {
            // Only the invite extension's inner element is embedded in the MUC element.
            mucElement.setInvitation(inviteExt.getExtension());
        }
        // Add the MUC extension.
        presence.addExtension(mucElement);

        // Wait for a presence packet back from the server.
        AndFilter responseFilter = new AndFilter(new FromFilter(roomJid + "/" + user), new PacketTypeFilter(PresencePacket.class));
        // Send join packet.
        AbstractXmppConnection connection = context.getConnection();
        // The listener is registered before the presence is sent, so an immediate error reply is
        // still caught.
        connection.addPacketListener(new InvitationResultListener(event), responseFilter);
        connection.sendPacket((Stanza) presence);

        // The connect event carries the request's conference id and properties, and the caller's
        // type, Invited for both callers here.
        ConferenceConnect conferenceConnect = new ConferenceConnect(event.getUidConference(),
                event.getProperty(),
                type,
                null);
        context.notifyListeners(conferenceConnect);
    }

    /**
     * Verify response from server.
     *
     * @param event  the event.
     * @param packet the server packet.
     * @return Jid
     */
    private final String verifyRoomSender(final ConferenceCreateRequest event, final Stanza packet) {
        // The resource part is cut off the sender address, for example "room@host/alice" becomes
        // "room@host". An address without "/" is returned whole.
        String roomJid = packet.getFrom().split("/")[0];
        // The comparison ignores case, so "Room@Host" matches a conference named "room@host".
        if (!roomJid.equalsIgnoreCase(event.getUidConference().getName())) {
            // This is thrown inside listeners that have already removed themselves. That step then
            // ends with no event notified.
            throw new IllegalStateException(
                    "Received packet is not from the same room"
                            + ", uid=" + event.getUidConference().getName() + " paket from=" + roomJid);
        }
        return roomJid;
    }

    /**
     * Send the room configuration form after it has been filled out.
     *
     * @param submitForm the from to submit data.
     * @param event      the event.
     */
    private void sendRoomConfig(final DataForm submitForm, final ConferenceCreateRequest event) {
        // Final configuration step. It submits the filled form as an owner IQ SET to the room, and
        // RoomCreateListener turns the reply into the connect or failure event.
        MucOwnerIQ iq = new MucOwnerIQ();
        iq.setTo(event.getUidConference().getName());
        iq.setType(IQ.IQType.SET);
        // Password fields are added only when the create request has a password, which makes the
        // room protected.
        if (event.getPassword() != null) {
            applyRoomPassword(submitForm, event.getPassword());
        }
        // make sure the room to be a non-public one
        String varName = FormUtils.toFieldVar("muc#roomconfig_publicroom");
        FormField field = new FormField(varName);
        field.setType("boolean");
        submitForm.addField(field);
        // A boolean publicroom field set to false is always added, whatever the server's form
        // said.
        submitForm.setFieldValue(varName, false);
        iq.addExtension(submitForm.getFormElement());
        // The filter is built from the serialized IQ, which is taken only after the form has been
        // added. The listener is registered before the send.
        OutgoingPacket finilizeFilter = new OutgoingPacket(iq.toXml());
        context.getConnection().addPacketListener(new RoomCreateListener(event), finilizeFilter);
        context.getConnection().sendPacket(iq);
    }

    /**
     * Get the room configuration form for the room.
     * @param event the event.
     */
    private void requestRoomConfig(final ConferenceCreateRequest event) {
        // Send the room creation request
        MucOwnerIQ iq = new MucOwnerIQ();
        // Asks the room owner service for the configuration form with an IQ GET.
        // ConfigFormListener receives the reply and passes the filled form to sendRoomConfig.
        iq.setTo(event.getUidConference().getName());
        iq.setType(IQ.IQType.GET);
        // The filter is built from this IQ's XML and registered before the send, the same pattern
        // as in sendRoomConfig.
        OutgoingPacket getFormFilter = new OutgoingPacket(iq.toXml());

        context.getConnection().addPacketListener(new ConfigFormListener(event), getFormFilter);
        context.getConnection().sendPacket(iq);
    }

    /**
     * Adds two fields to the submit form: passwordprotectedroom set to true, and roomsecret as a
     * text-private field holding the password.
     */
    private void applyRoomPassword(final DataForm submitForm, final char[] password) {
        // make sure the room to be a password protected one
        String varName = FormUtils.toFieldVar("muc#roomconfig_passwordprotectedroom");
        FormField field = new FormField(varName);
        field.setType("boolean");
        submitForm.addField(field);
        submitForm.setFieldValue(varName, true);
        varName = FormUtils.toFieldVar("muc#roomconfig_roomsecret");
        // The char array is turned into a String here because the form value is set as text.
        String value = new String(password);
        FormField secretField = new FormField(varName);
        secretField.setType("text-private");
        submitForm.addField(secretField);
        submitForm.setFieldValue(varName, value);
    }

    //-----------------------------------------------------------------------------------------------------------
    //
    //	 	LISTENERS
    //
    //-----------------------------------------------------------------------------------------------------------
    private class InvitationResultListener implements PacketListener {
        /**
         * Keeps the join request so that a failure can be reported against its conference id.
         */
        private final ConferenceRequest conference;

        public InvitationResultListener(final ConferenceRequest event) {
            this.conference = event;
        }

        /**
         * Handles only the first matching presence, because it removes itself before anything
         * else. A reply without an error does nothing, since joinRoom already notified the
         * connect.
         */
        public void onPacket(final Stanza packet) {
            //Remove as soon as possible
            context.getConnection().removePacketListener(this);
            if (packet.getError() != null) {
                ConferenceDisconnectEvent conference = new ConferenceDisconnectEvent(this.conference.getUidConference(),
                        EIMReasonConference.CONNECT_ERR_FAILED);
                context.notifyListeners(conference);
            }
        }
    }

    /**
     * Last link of the creation chain; it reacts to the reply for the submitted configuration
     * form.
     */
    private class RoomCreateListener implements PacketListener {
        final ConferenceCreateRequest event;

        public RoomCreateListener(final ConferenceCreateRequest event) {
            this.event = event;
        }

        public void onPacket(final Stanza packet) {
            //Remove as soon as possible
            context.getConnection().removePacketListener(this);
            // A reply from another room throws before any event is built, so the caller gets
            // neither success nor failure.
            verifyRoomSender(event, packet);
            Conference conference;
            // An error reply gives ConferenceFailedEvent; any other reply gives ConferenceConnect
            // of type RequestCreate with the request's properties.
            if (packet.getError() != null) {
                conference = new ConferenceFailedEvent(event.getUidConference(),
                        EIMReasonConference.CONNECT_ERR_FAILED);

            } else {
                conference = new ConferenceConnect(event.getUidConference(),
                        event.getProperty(),
                        EIMTypeConference.RequestCreate, null);
            }
            context.notifyListeners(conference);
        }
    }

    /**
     * Packet lister for join operation.
     * Sends room config request on the status code 201 or 110.
     */
    private class JoinResultListener implements PacketListener {
        /**
         * The event.
         */
        private final ConferenceCreateRequest event;

        /**
         * First link of the creation chain, fed by the presence filter registered in
         * onParticipantJoin.
         */
        public JoinResultListener(final ConferenceCreateRequest event) {
            this.event = event;
        }

        public void onPacket(final Stanza packet) {
            //Remove as soon as possible
            context.getConnection().removePacketListener(this);
            // The failure id is built from the sender's bare room address, not from the request's
            // conference id.
            String roomJid = packet.getFrom().split("/")[0];
            ConferenceUid uid = new ConferenceUid(roomJid);
            ConferenceFailedEvent error = null;
            // Check result and handle it if not conform.
            if (packet.getError() != null) {
                error = new ConferenceFailedEvent(uid, EIMReasonConference.CONNECT_ERR_FAILED);
            } else {
                // Only the status codes 201 and 110 lead to the room config request
                ExtensionElement ext = packet.getExtension("x", "http://jabber.org/protocol/muc#user");
                // When the muc#user extension or its status is missing, neither a failure nor a
                // configuration request follows, and the chain stops without an event.
                if (ext != null
                        && ext instanceof MucUserExtension
                        && ((MucUserExtension) ext).getStatus() != null) {
                    // A status code of "201" or "110" continues with requestRoomConfig; any other
                    // code, such as "307", gives a failure event.
                    if (!"201".equals(((MucUserExtension) ext)
                            .getStatus().getCode()) &&
                            !"110".equals(((MucUserExtension) ext)
                                    .getStatus().getCode())) {
                        error = new ConferenceFailedEvent(uid, EIMReasonConference.CONNECT_ERR_FAILED);
                    } else {
                        requestRoomConfig(this.event);
                    }
                }

            }
            // At most one failure event is sent, and only when an error or an unexpected status
            // code set one.
            if (error != null) {
                context.notifyListeners(error);
            }

        }

    }

    /**
     * Config form filler.
     */
    private class ConfigFormListener implements PacketListener {
        /**
         * Second link of the creation chain. It fills the form returned by requestRoomConfig and
         * hands it to sendRoomConfig.
         */
        ConferenceCreateRequest event;

        public ConfigFormListener(final ConferenceCreateRequest event) {
            this.event = event;
        }

        public void onPacket(final Stanza packet) {
            //Remove as soon as possible
            context.getConnection().removePacketListener(this);
            // verifyRoomSender already throws on a mismatch, so the check that follows sees only a
            // matching room.
            String roomJid = verifyRoomSender(event, packet);
            if (!(roomJid.equalsIgnoreCase(event.getUidConference().getName()))) {
                throw new IllegalStateException(
                        "Received packet is not from the same room"
                                + ", uid=" + event.getUidConference().getName() + " paket from=" + roomJid);
            }

            // Process the response from the server.
            if (packet.getError() != null) {
                // An error reply is logged and reported as a failure. Returning here means no form
                // is submitted, so the chain ends.
                logger.traceWarn(EIMLogger.LogModule.XMPP_GTC, DbgEx.toString(this) +
                        "The conference can not be created" +
                        " due to: can not obtain initial Form Info : " + packet.getError());
                ConferenceFailedEvent failedEvent =
                        new ConferenceFailedEvent(this.event.getUidConference(), EIMReasonConference.CONNECT_ERR_FAILED);
                context.notifyListeners(failedEvent);
                return;
            }


            // Process the response form
            DataForm form = DataForm.fromIq((IQ) packet);
            // The reply is cast to IQ before parsing, so a reply that is not an IQ throws
            // ClassCastException.
            DataForm submitForm;
            // When the reply holds a form, a reply form is built from its fields and publicroom is
            // set to false by its plain name. When it holds none, an empty "submit" form is sent,
            // so the room is created with server defaults.
            if (form != null) {
                // Process the data form and send configuration reply
                submitForm = form.createReply();
                // if the room supports IQs we can then try to configure the
                // room
                // to our needs
                Iterator iterator = form.getFields();
                while (iterator.hasNext()) {
                    // Hidden fields, and fields whose toFormField() gives null, are left out of
                    // the reply; every other field is copied with its value.
                    FormField field = (FormField) iterator.next();
                    // Skip the hidden fields
                    if ((!"hidden".equals(field.getType()))
                            && (field.toFormField() != null)) {
                        // Either way the form then goes to sendRoomConfig, which also adds the
                        // password and public-room fields.
                        submitForm.addField(field.toFormField());
                    }
                }
                // make sure the room not to be a public one
                submitForm.setFieldValue("muc#roomconfig_publicroom", false);
            } else {
                // If the room does not support IQs then just send empty list as
                // reply form.
                // Such the room would get created with default setups
                submitForm = new DataForm("submit");
            }
            // Send the completed form (with default values)
            // to the server to configure the room.
            sendRoomConfig(submitForm, event);
        }
    }

}

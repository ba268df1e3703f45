/*
 * Handles stanzas that carry the multi-user chat user extension and turns them into conference
 * events: invitations or invitation errors, declines, room destruction, and participant presence
 * changes. onPacket picks out the extension, and handleMucUser then tests for invite, decline,
 * destroy, item and status in that order. Only the first of these that is present is handled. Each
 * branch builds at most one event, and the single notifyListeners call at the end delivers it.
 * Branches that return early, or that leave the event null, deliver nothing. The client's own
 * presence is recognised by comparing the nickname with the name in the connection's identity
 * properties.
 */
package com.zalrelix.eim.service.xmpp.handler;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.conference.EIMReasonConference;
import com.zalrelix.eim.conference.EIMStatusConference;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.dev.EIMLogger.LogModule;
import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.model.conference.ConferenceAttributes;
import com.zalrelix.eim.model.conference.ConferenceDisconnectEvent;
import com.zalrelix.eim.model.conference.Conference;
import com.zalrelix.eim.model.conference.ConferenceInviteEvent;
import com.zalrelix.eim.model.conference.ConferenceStatus;
import com.zalrelix.eim.model.conference.ConferenceSystemErrorEvent;
import com.zalrelix.eim.model.conference.ConferenceUid;
import com.zalrelix.eim.model.StatusMessage;
import com.zalrelix.eim.service.xmpp.chat.extension.protocol.MucUserExtension;
import com.zalrelix.eim.service.xmpp.chat.extension.packet.XhtmlExtension;
import com.zalrelix.eim.service.xmpp.error.DelayExtension;
import com.zalrelix.eim.service.xmpp.error.ExtensionElement;
import com.zalrelix.eim.service.xmpp.error.Message;
import com.zalrelix.eim.service.xmpp.error.PresencePacket;
import com.zalrelix.eim.service.xmpp.error.Stanza;
import com.zalrelix.eim.service.xmpp.chat.PacketListener;
import com.zalrelix.eim.service.xmpp.util.DateParser;
import com.zalrelix.eim.service.xmpp.XmppClient;

import java.util.Date;
import java.util.TreeMap;

public class MucPresenceHandler implements PacketListener
{
    private static final EIMLogger log = EIMLogger.getInstance();
    private static final boolean debugGtc = log.canLogInfo(LogModule.XMPP_GTC);

    private final XmppClient connection;

    public MucPresenceHandler(XmppClient conn)
    {
    	connection = conn;
    }

    public void onPacket(Stanza packet)
    {
        ExtensionElement elm = packet.getExtension(
                "x", "http://jabber.org/protocol/muc#user");

        // An extension with this element name and namespace is ignored unless it is a
        // MucUserExtension instance.
        if ((elm != null) && (elm instanceof MucUserExtension))
        {
        	handleMucUser((MucUserExtension) elm, packet);
        }
    }

    private void handleMucUser(final MucUserExtension mucUser, final Stanza packet)
    {
        Conference event = null;

        // Read before branching, but only the invite branch uses it, where it is copied into the
        // conference attributes when not null.
        final String pass_hash = mucUser.getPasswordHash();
        
        //
        // incoming invite
        //
        if (mucUser.getInvite() != null)
        {
            String from = packet.getFrom();
            final ConferenceUid room = new ConferenceUid(from);
            // An invite that carries an error becomes a system error event for the room. Its text
            // is the error condition, a newline, and then either the server's message or a fixed
            // explanation. Example: condition "forbidden" with no message gives "forbidden\nThe
            // recipient or server does not allow any entity to perform the action.".
            if (packet.getError() != null)
            {
                String msgText = "";
                if (packet.getError().getCondition() != null)
                    msgText = packet.getError().getCondition();
                
                if (packet.getError().getMessage() != null)
                    msgText += "" + "\n" + packet.getError().getMessage();    
                else
                    msgText += "" + "\n" + "The recipient or server does not allow any entity to perform the action.";   
              
                StatusMessage text = new StatusMessage(msgText, "plain");
                event = new ConferenceSystemErrorEvent(room, 0, text);
            	logError("Invite error " + packet.getError(), null);
            	
            }
            else
            {
                String inviter = mucUser.getInvite().getFrom();
                String message = mucUser.getInvite().getReason();
                
                // The attributes are keyed by name. "Title" receives the full sender address of
                // the invitation stanza, not the inviter.
                TreeMap<String,Object>attrs=new TreeMap<String, Object>();
                attrs.put("UserInviter", inviter);
                attrs.put("Title", from);
    			if (pass_hash != null)
    				attrs.put("Pass.Hash.Key", pass_hash);
                
                ConferenceAttributes attributesObject = new ConferenceAttributes(attrs);
                
                // A missing reason gives a null text rather than an empty message.
                StatusMessage text =
                ((null != message)) ? new StatusMessage(message, "plain") : null;

                // display user without domain name
                String user_name = inviter.split("@")[0];
                UidUser user = this.connection.getFactory().createUidUser(user_name);
                event = new ConferenceInviteEvent(room, attributesObject, user, null, text);
            	
            }
        }
        
        else
        // rejection
        if (mucUser.getDecline() != null)
        {
            // A decline carrying an error is only logged and produces no event.
            if (packet.getError() != null)
            {
            	logError("Decline error " + packet.getError(), null);
                return;
            }
           
            final String from = mucUser.getDecline().getFrom();
            final String message = mucUser.getDecline().getReason();
            
            StatusMessage text = new StatusMessage(message, "plain");

            // Example: "bob@host/phone" becomes user "bob@host"; an address with no slash is kept
            // whole.
            String[] user_name = from.split("/");

            // display user without resource
            UidUser user = this.connection.getFactory().createUidUser(user_name[0]);

            String packetFrom = packet.getFrom();
            ConferenceUid room = new ConferenceUid(packetFrom);

            event = new ConferenceStatus(room, user, EIMStatusConference.Rejected, text);
        }
        else
        // room destroy
        if (mucUser.getDestroy() != null)
        {
            // A destroy notice carrying an error is only logged and produces no event.
            if (packet.getError() != null)
            {
            	logError("Destroy error " + packet.getError().getMessage(), null);
                return;
            }

            final String room2 = mucUser.getDestroy().getAlternate();
            final String destroy_reason = mucUser.getDestroy().getReason();

            String from = packet.getFrom();
            ConferenceUid room = new ConferenceUid(from);

            // The room is taken from the stanza sender, and the event always carries the
            // host-closed reason.
            event = new ConferenceDisconnectEvent(room, EIMReasonConference.DISCONNECT_ON_HOST_CLOSED);
        }
        else
        // status
        if (mucUser.getItem() != null)
        {
           String from = packet.getFrom();
           
            // muc/nick => jid/nick
            String[] itemParts = from.split("/");
            if ((itemParts != null) && (itemParts.length != 2))
            {
            	logError("Can not obtain room name from : " + from, null);
                return;
            }
            String room = itemParts[0];
            String nick = itemParts[1];
    
            UidUser user = this.connection.getFactory().createUidUser(nick);
            
            // True only when the identity and its name are both present and the name equals the
            // nickname exactly, case included.
            boolean myPresence = (connection.getPropertiesIdent() != null &&
                                  connection.getPropertiesIdent().getName() != null &&            	                    
                                  connection.getPropertiesIdent().getName().equals(nick));   
    
            ConferenceUid jid = new ConferenceUid(room);
            final PresencePacket pp = (PresencePacket) packet;
            // Another participant becoming available is reported as Connected. The client's own
            // available presence fails both tests and falls through to the unhandled branch.
            if ((pp.getType() == PresencePacket.PresenceType.available) && !myPresence)
            	event = new ConferenceStatus(jid, user, EIMStatusConference.Connected, null);
            else
            if (pp.getType() == PresencePacket.PresenceType.unavailable)
            {
            	// The client's own unavailable presence means it has left the room, so the whole
            	// conference is disconnected on purpose; anyone else leaving is reported as a
            	// Disconnected status.
            	if (myPresence)
                	event = new ConferenceDisconnectEvent(jid, EIMReasonConference.DISCONNECT_ON_PURPOSE);
                else
                	event = new ConferenceStatus(jid, user, EIMStatusConference.Disconnected, null);
            }
            else
            {
            	// Reached for presence types other than available and unavailable, and for the
            	// client's own available presence. These are only logged, and only when GTC info
            	// logging is on.
            	if (debugGtc)
            		logUnhandled("Received unhadled Presence=" + 
                                    mucUser.getItem().getRole() + "\t" +
                                    "type=" + pp.getType());
            }
        }
        else
        // room status
        if (mucUser.getStatus() != null)
        {
            // room status codes produce no event
        }
        
        // deliver the built event
        if (event != null)
        {
        	// Event is still null after a status-only extension, after an unhandled presence, or
        	// when no known child was present.
        	connection.notifyListeners(event);
        }
    }

    /**
     * Builds the text of a room message, preferring its XHTML body.
     */
    private static StatusMessage buildMessage(Message m)
    {
    	m.setFrom(m.getFrom().split("/")[0]);
    	
		String format = "plain";
		String body = m.getBody();
		
		XhtmlExtension xhtmlExtension = (XhtmlExtension) m.getExtension("http://jabber.org/protocol/xhtml-im");
		if ((xhtmlExtension != null) && xhtmlExtension.getBodies().hasNext()) 
		{
			// we have XHTML version, use it instead of TEXT
			body = xhtmlExtension.getBodies().next();
			format = "html";
		}
		
		DelayExtension receiptExtension = (DelayExtension) m.getExtension("jabber:x:delay");
		boolean isDelayed = (receiptExtension != null);
		Date delayDate = null;
		if (isDelayed) 
		{
			String dateStr = receiptExtension.getAttribute("stamp");
			delayDate = DateParser.parseDate(dateStr);
		}
		return new StatusMessage(body, delayDate, format);
    }
    
    private void logUnhandled(String msg)
    {
    	log.traceInfo(LogModule.XMPP_GTC, DbgEx.toString(this) + msg);
    }

    /**
     * Unlike logUnhandled, this does not prefix the handler's identity to the text.
     */
    private void logError(String msg, Throwable e)
    {
    	log.traceWarnWithError(LogModule.XMPP_GTC, msg, e);
    }
}

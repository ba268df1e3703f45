/*
 * Applies the reply to one outstanding request according to the kind of request object the
 * dispatcher was built with. processPacket first decides what happens to the reply callback: an
 * ack tracker keeps it, and any other handler cancels it. It then branches on the handler's class,
 * testing each class in a fixed order so that an earlier match wins. Contact adds publish alias
 * details, grouped user requests change group membership, and typed requests deliver vCards or
 * privacy lists. Ack trackers count replies for a group rename or remove a group, and
 * unprioritized items become status events. isAwaitingFor tells the caller whether an ack tracker
 * still expects a given user, within 15 seconds of construction.
 */
package com.zalrelix.eim.service.xmpp.handler;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.dev.EIMLogger.LogModule;
import com.zalrelix.eim.model.EIMDetailsUser;
import com.zalrelix.eim.model.EIMState;
import com.zalrelix.eim.model.EIMStatus;
import com.zalrelix.eim.model.EIMUser;
import com.zalrelix.eim.model.ContactListType;
import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.model.event.StatusMessage;
import com.zalrelix.eim.model.event.DetailsMessage;
import com.zalrelix.eim.model.event.GroupRenameEvent;
import com.zalrelix.eim.service.xmpp.request.AckTracker;
import com.zalrelix.eim.service.xmpp.request.ContactAddRequest;
import com.zalrelix.eim.service.xmpp.request.GroupedUserRequest;
import com.zalrelix.eim.service.xmpp.request.TypedRequest;
import com.zalrelix.eim.service.xmpp.request.AuthStage;
import com.zalrelix.eim.service.xmpp.request.UnprioritizedItem;
import com.zalrelix.eim.service.xmpp.chat.extension.packet.DelayedPresence;
import com.zalrelix.eim.service.xmpp.chat.extension.vcard.VCardPacket;
import com.zalrelix.eim.service.xmpp.error.DelayExtension;
import com.zalrelix.eim.service.xmpp.error.PresencePacket;
import com.zalrelix.eim.service.xmpp.error.PresencePacket.PresenceType;
import com.zalrelix.eim.service.xmpp.error.Stanza;
import com.zalrelix.eim.service.xmpp.error.RosterPacket;
import com.zalrelix.eim.service.xmpp.util.ChatHelper;
import com.zalrelix.eim.service.xmpp.util.DateParser;
import com.zalrelix.eim.service.xmpp.chat.PendingReply;
import com.zalrelix.eim.service.xmpp.chat.error.PrivacyIQ;
import com.zalrelix.eim.service.xmpp.XmppClient;

import java.util.Collection;
import java.util.Date;
import java.util.Set;

/**
 * Packet consumer which dispatches a received reply to the handling of its pending request.
 */
public class RequestDispatcher implements PacketCollector
{
	private static final EIMLogger log = EIMLogger.getInstance();
	private static final boolean debugPackets = log.canLogInfo(LogModule.XMPP_PACKET);
	private static final boolean debugCl      = log.canLogInfo(LogModule.XMPP_CL);

    /**
     * Holds a callback only for ack tracker handlers; isAwaitingFor cancels it and clears it once
     * the timeout has passed.
     */
    private PendingReply pendingCallback;
    private static final long TIMEOUT_MS = 15000;
    /**
     * Taken at construction, so the timeout covers the whole operation rather than the time since
     * the last reply.
     */
    private final long startTime;
	
    private XmppClient connection;
    private AuthStage handler;

    /**
     * Creates a dispatcher for the given request handler on the specified connection.
     */
    public RequestDispatcher(XmppClient connection, AuthStage handler)
    {
        this.connection = connection;
        this.handler = handler;
        
        this.startTime = System.currentTimeMillis();
        this.pendingCallback = null;
    }

    public void processPacket(Stanza packet, PendingReply cb)
	{
    	// An ack tracker keeps the callback so it can be cancelled later on timeout. For every
    	// other handler the callback is cancelled at once, before the packet is handled.
    	if (this.handler instanceof AckTracker)
    	{
    		pendingCallback = cb;
    	}
    	else
    	{
    		cb.cancel();
    	}
    	
    	if (this.handler instanceof ContactAddRequest) 
    	{
    		// Replies other than roster packets produce nothing. Each roster item publishes
    		// details whose alias is the item's name.
    		if (packet instanceof RosterPacket)
    		{
    			RosterPacket rosterPacket = (RosterPacket) packet;
    			for (RosterPacket.MucItem item : (Collection<RosterPacket.MucItem>) (Collection) rosterPacket.getItems()) 
    			{
    				UidUser user = this.connection.getFactory().createUidUser(item.getUser());
    				EIMDetailsUser details = EIMDetailsUser.createDetailsAlias(item.getName());
    				DetailsMessage event = new DetailsMessage(user, details, 2, false);
    				this.connection.notifyListeners(event);
    			}
    		}
    	}
    	else 
    	if (this.handler instanceof GroupedUserRequest)
    	{
    		GroupedUserRequest request = (GroupedUserRequest) this.handler;

    		ContactListType owner = request.getOwner();
    		EIMUser user = request.getUser();
    		Set groups = request.getGroups();

    		// Type 1 adds the user to the groups and type 2 removes it; type 4 and any other value
    		// do nothing.
    		if (request.getType() == 1) 
    		{
    			this.connection.getEventHandler().addUserToGroups(owner, user, groups);
    		} 
    		else
    		if (request.getType() == 2) 
    		{
    			this.connection.getEventHandler().removeUserFromGroups(owner, user, groups);
    		} 
    		else
    		if(request.getType() == 4)
    		{
    			// editing needs no further action
    		}
    	}
    	else
    	if (this.handler instanceof TypedRequest)
    	{
    		TypedRequest request = (TypedRequest) this.handler;
    		// For type 1, a reply that is not a vCard is replaced by an empty one. This way the
    		// target is still filled and onVCardResult is always called; a missing avatar is only
    		// logged.
    		if (request.getType() == 1)
    		{
    			VCardPacket vcpacket = null;
    			if (packet instanceof VCardPacket)
    				vcpacket = (VCardPacket) packet;
    			else 
    			{
    				vcpacket = new VCardPacket(); // give empty 
    			}
    				
    			if (vcpacket.getAvatar() == null) 
    			{
    				if (debugPackets)
    					logPacket(" VCard from " + request.getPayload() + " doesn't contain avatar!");
    			}

    			request.getTarget().copyFrom(vcpacket);
    			// Set after copyFrom, so the payload address replaces any sender copied from the
    			// reply.
    			request.getTarget().setFrom(request.getPayload());
    			this.connection.onVCardResult(request.getTarget(), request.getExtra());
    		}
    		else
    		if (request.getType() == 2)
    		{
    			// For type 2, only a privacy list reply fills the permit list; other packets are
    			// ignored.
    			if (packet instanceof PrivacyIQ)
    				this.connection.fillPermitList((PrivacyIQ) packet);
    		}
    	}
    	else
    	if (this.handler instanceof AckTracker) 
    	{
    		AckTracker ack = (AckTracker) this.handler;
    		if (ack.getType() == 2) 
    		{
    			// Each reply counts as one acknowledgement, flagged as failed when it carries an
    			// error. Nothing is reported until isComplete is true. Then isDone true only logs
    			// an error, while false publishes a GroupRenameEvent from primary to secondary.
    			boolean failed = (packet.getError() != null);
    			ack.acknowledge(failed);
    			if (ack.isComplete())
    			{
   			         if (ack.isDone()) 
    				 {
   			        	 log.traceErr(LogModule.XMPP_CL, "Renamed group faied from=" + ack.getPrimary().getName() + " to=" + ack.getSecondary().getName());
       		         } 
    			     else 
    			     {
			             GroupRenameEvent rComplete = new GroupRenameEvent(ack.getOwner(), ack.getPrimary(), ack.getSecondary());
			             this.connection.notifyListeners(rComplete);
			
			             if (debugCl)
			            	 log.traceInfo(LogModule.XMPP_CL, "Renamed group " + ack.getPrimary().getName() + " to " + ack.getSecondary().getName());
    			     }
    			}
    		} 
    		else 
    		if (ack.getType() == 1) 
    		{
    			// Type 1 removes the primary group from the owner's list on each reply, without
    			// looking at the packet.
    			this.connection.getEventHandler().removeGroup(ack.getOwner(), ack.getPrimary());
    		}
    	} 
    	else
    	if (this.handler instanceof UnprioritizedItem &&
    			packet instanceof DelayedPresence) 
    	{
    		// The presence reported is the handler's stored item; the incoming packet is used only
    		// for its delay and sender address.
    		DelayedPresence msgIn = (DelayedPresence) packet;
    		PresencePacket p = ((UnprioritizedItem)this.handler).getItem();
    		
    		if (debugPackets) logPacket(p.toXml());

    		// Example: available with mode "away" gives "away"; available with no mode gives the
    		// type's own value; any other type gives the unavailable value.
    		final String presence = 
    			(p.getType() == PresenceType.available) ?
    			(p.getMode() == null) ? p.getType().getValue() : p.getMode().getValue() : 
    			PresenceType.unavailable.getValue(); 

    		// Any presence that is not available cancels the file transfers for that sender.
    		if (p.getType() != PresenceType.available)
    			connection.getFileTransferManager().cancelTransfersFor(p.getFrom());

    		EIMState state = ChatHelper.parsePresence(presence);
			DelayExtension de = (DelayExtension) p.getExtension("jabber:x:delay");
			Date date = null;
			// The delay stamp wins if present. Otherwise a positive packet delay is subtracted
			// from the current time, e.g. a delay of 5000 gives a date five seconds ago. Otherwise
			// the date stays null.
			if (de != null) {
				date = DateParser.parseDate(de.getAttribute("stamp"));
			} else {
				long msgInDelay = msgIn.getDelay();
				if (msgInDelay > 0) {
					date = new Date(System.currentTimeMillis() - msgInDelay);
				}
			}
			String status = p.getStatus();
			EIMStatus eim_status = new EIMStatus(state, 
					(status == null) ? null : new com.zalrelix.eim.model.StatusMessage(status, "plain"),
					null, null, date);

			UidUser jid = this.connection.getFactory().createUidUser(p.getFrom());
			StatusMessage e = new StatusMessage(jid, eim_status);
            this.connection.notifyListeners(e);

            if (debugCl)
	            logPacket(" Status change for user " + p.getFrom() + " to " + p.getType() + " " + p.getStatus());

            // the capabilities extension tells whether the client supports file sharing
            boolean file_sharing = false;
            // The caps element is read for its "ext" attribute. Example: "voice-v1 share-v1"
            // contains "share-v1", so file_sharing becomes true.
            final DelayExtension x = (DelayExtension) p.getExtension("http://jabber.org/protocol/caps");
            if (x != null) 
            {
            	final String ver = x.getAttribute("ext");
            	if (ver != null)
            		file_sharing = ver.contains("share-v1");
            }
            // Only a sender address with a resource part, taken from the incoming packet rather
            // than the stored item, reports a resource change.
            if (packet.getFrom() != null && packet.getFrom().indexOf("/") != -1)
                this.connection.onResourceChanged(packet.getFrom(), file_sharing);
    	}
	}

    private void logPacket(String msg)
    {
    	log.traceInfo(LogModule.XMPP_PACKET, msg);
    }
    
	public boolean isAwaitingFor(UidUser user)
	{
		// Handlers other than ack trackers never wait for a user.
		if (this.handler instanceof AckTracker) 
		{
			// have timeout for whole operation
			long now = System.currentTimeMillis();
			// Once 15000 ms or more have passed, the kept callback is cancelled and cleared so
			// that later calls do not cancel it again, and the answer is false.
			if ((now - this.startTime) >= TIMEOUT_MS) 
			{
				if (this.pendingCallback != null) 
				{
					this.pendingCallback.cancel();
					this.pendingCallback = null;
				}
				return false;
			}

			AckTracker ack = (AckTracker) this.handler;
			// Within the time limit the answer depends only on whether the tracker still lists the
			// user as a recipient.
			return ack.hasRecipient(user);
		}
		return false;
	}
}

/*
 * Sends privacy-list IQ requests over the client's XMPP connection and turns each reply into
 * client-side updates. Each public method builds a PrivacyIQ and a PrivacyRequest that carries a
 * numeric type code and a list name, then hands both to one of two senders. The senders set the IQ
 * type to GET or SET and address it to the user's bare address. They then register a
 * PrivacyListResponseHandler on a reply collector matched by the IQ's packet id, and only after
 * that send the IQ. When the reply arrives, the handler chooses its action from the request's type
 * code; error replies take a separate path.
 */
package com.zalrelix.eim.service.xmpp.chat;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.dev.EIMLogger.LogModule;
import com.zalrelix.eim.model.ContactListType;
import com.zalrelix.eim.model.EIMStatus;
import com.zalrelix.eim.model.EIMUser;
import com.zalrelix.eim.model.event.StatusMessage;
import com.zalrelix.eim.model.event.UserMessage;
import com.zalrelix.eim.service.xmpp.XmppClient;
import com.zalrelix.eim.service.xmpp.chat.filter.AndFilter;
import com.zalrelix.eim.service.xmpp.chat.filter.ElementNamespaceFilter;
import com.zalrelix.eim.service.xmpp.chat.filter.IQTypeFilter;
import com.zalrelix.eim.service.xmpp.chat.outgoing.OutgoingPacket;
import com.zalrelix.eim.service.xmpp.chat.util.FormUtils;
import com.zalrelix.eim.service.xmpp.chat.filter.PacketFilter;
import com.zalrelix.eim.service.xmpp.error.IQ;
import com.zalrelix.eim.service.xmpp.chat.error.PrivacyIQ;
import com.zalrelix.eim.service.xmpp.error.Stanza;
import com.zalrelix.eim.service.xmpp.handler.PacketCollector;
import com.zalrelix.eim.service.xmpp.request.AuthStage;
import com.zalrelix.eim.service.xmpp.request.PrivacyRequest;
import com.zalrelix.eim.service.xmpp.lib.packet.PrivacyItem;

import java.util.ArrayList;
import java.util.List;

public class PrivacyManager
{
	private final static EIMLogger LOG = EIMLogger.getInstance();
	/**
	 * Read once when the class loads, so changing the log level later does not turn this module's
	 * tracing on or off.
	 */
	private final static boolean debugEnabled = LOG.canLogInfo(LogModule.XMPP_CL);
	/**
	 * Gives access both to the XMPP connection (through getConnection) and to the event handler
	 * and list-filling methods that replies are routed to.
	 */
	private XmppClient connection;

	/**
	 * Matches only stanzas that pass both filters: an IQ of type SET whose query element is in the
	 * jabber:iq:privacy namespace.
	 */
	PacketFilter privacyIqNamespace = new AndFilter(new IQTypeFilter(IQ.IQType.SET), new ElementNamespaceFilter("query", "jabber:iq:privacy"));

	public PrivacyManager(XmppClient connection) {
		this.connection = connection;
	}

	private String getUsername() {
		// This is null until the connection is logged in, so the IQ then has no recipient.
		// The account's bare address: the server answers for it, a full address is the client's own.
		return FormUtils.parseBareAddress(connection.getConnection().getUser());
	}

	/**
	 * The request, not the IQ, travels with the reply handler, so its type code decides what
	 * happens when the server answers.
	 */
	private void sendGetPrivacyList(PrivacyIQ iq, AuthStage request) {
		iq.setType(IQ.IQType.GET);
		iq.setTo(getUsername());

		// The collector is registered before sending, so a reply that arrives at once still finds
		// its handler. The connection must be connected, because sendPacket otherwise throws
		// IllegalStateException.
		OutgoingPacket collector = new OutgoingPacket(iq.getPacketId());
		connection.getConnection().collectReply(collector).setCollector(new PrivacyListResponseHandler((PrivacyRequest)request));
		connection.getConnection().sendPacket(iq);
	}

	/**
	 * Same flow as sendGetPrivacyList, except that the IQ goes out as SET.
	 */
	private void sendSetPrivacyList(PrivacyIQ iq, AuthStage request) {
		iq.setType(IQ.IQType.SET);
		iq.setTo(getUsername());

		OutgoingPacket collector = new OutgoingPacket(iq.getPacketId());
		connection.getConnection().collectReply(collector).setCollector(new PrivacyListResponseHandler((PrivacyRequest)request));
		connection.getConnection().sendPacket(iq);
	}

	public void getPrivacyList(String listName) throws AccountException {
		PrivacyIQ iq = new PrivacyIQ();
		iq.setList(listName, new ArrayList<>());
		PrivacyRequest privacyRequest = new PrivacyRequest(32, listName);
		sendGetPrivacyList(iq, privacyRequest);
	}

	public void setActiveList (String listName, UserMessage privacy) throws AccountException
	{
		PrivacyIQ iq = new PrivacyIQ();
		iq.setList(listName, new ArrayList<>());
		// Uses the same type code as getPrivacyList, so the reply also goes through case 32. The
		// attached privacy message is what the handler passes on to handleContactEvent with the
		// list.
		PrivacyRequest response = new PrivacyRequest(32, listName);
		response.setPrivacy(privacy);
		sendGetPrivacyList(iq, response);
	}

	public void getPrivacyListResponse(AuthStage request)
	{
		PrivacyIQ iq = new PrivacyIQ();
		// The caller's request is reused as it is, so the reply is handled by whatever type code
		// it already carries.
		iq.setList(((PrivacyRequest)request).getListName(), new ArrayList<>());
		sendGetPrivacyList(iq, request);
	}

	public void setDefaultList(String listName) throws AccountException {
		PrivacyIQ iq = new PrivacyIQ();
		iq.setDefaultName(listName);
		PrivacyRequest response = new PrivacyRequest(64, listName);
		sendSetPrivacyList(iq, response);
	}

	public void declinePrivacy() throws AccountException
	{
		PrivacyIQ iq = new PrivacyIQ();
		iq.setDeclined(true);
		PrivacyRequest response = new PrivacyRequest(128, null);
		sendSetPrivacyList(iq, response);
	}

	public void deletePrivacyList (String listName) throws AccountException
	{
		PrivacyIQ iq = new PrivacyIQ();
		iq.setDeleteName(listName);
		PrivacyRequest response = new PrivacyRequest(256, listName);
		sendSetPrivacyList(iq, response);
	}

	public void activatePrivacy() throws AccountException
	{
		PrivacyIQ iq = new PrivacyIQ();
		iq.setActivated(true);
		PrivacyRequest response = new PrivacyRequest(512, null);
		sendSetPrivacyList(iq, response);
	}

	public void createPrivacyList (String listName, List<PrivacyItem> privacyItems)
	{
		updatePrivacyList(listName, privacyItems, true, null);
	}

	/**
	 * Sends a privacy list with the given items.
	 * @param listName
	 * @param privacyItems
	 * @param changeActiveList
	 * @param user
	 */
	public void updatePrivacyList (String listName, List<PrivacyItem> privacyItems, boolean changeActiveList,
								   EIMUser user)
	{
		PrivacyIQ iq = new PrivacyIQ();
		iq.setList(listName, privacyItems);

		// The type is picked from the two flags. With changeActiveList true and a user, the code
		// is 8192. With a user but changeActiveList false, it is 4096. Without a user, it is 16,
		// whatever changeActiveList says. For example, createPrivacyList passes (true, null) and
		// so gets 16.
		PrivacyRequest request;
		if (changeActiveList && user != null) {
			request = new PrivacyRequest(8192, listName);
			request.setUser(user);
		}
		else if (user != null) {
			request = new PrivacyRequest(4096, listName);
			request.setUser(user);
		}
		else {
			request = new PrivacyRequest(16, listName);
		}
		request.setItems(privacyItems);
		sendSetPrivacyList(iq, request);
	}


	/**
	 * @param listName
	 * @throws AccountException
	 */
	public void requestPrivacyList(String listName) throws AccountException
	{
		PrivacyIQ iq = new PrivacyIQ();
		iq.setList(listName, new ArrayList<>());
		PrivacyRequest request = new PrivacyRequest(1024, listName);
		sendSetPrivacyList(iq, request);
	}

	/**
	 * The handler that manages responses after a privacy request has been sent
	 */
	private class PrivacyListResponseHandler implements PacketCollector {
		private PrivacyRequest request;

		public PrivacyListResponseHandler(PrivacyRequest request) {
			this.request = request;
		}

		public void processPacket(Stanza response, PendingReply collector) {
			// Cancelled at once, so each request is handled by one reply only.
			collector.cancel();
			PrivacyIQ iq = null;
			if (response instanceof PrivacyIQ) {
				iq = (PrivacyIQ)response;
			}
			int listType = request.getType();

			// Every error reply returns here after its XML is logged, so the switch below runs
			// only for successful replies. Only type 16384 reacts to the error, by creating the
			// list whose name matches one of the four fixed names. Any other name is only logged.
			if (response.getError() != null) {
				// a failed list fetch: create the missing list
				if (listType == 16384) {
					if (request.getListName().equals("Qnext Deny All")) {
						connection.createDenyAllList();
					} else if (request.getListName().equals("Qnext Deny Some")) {
						connection.createDenySomeList();
					} else if (request.getListName().equals("Qnext Permit All")) {
						connection.createPermitAllList();
					} else if (request.getListName().equals("Qnext Permit Some")) {
						connection.createPermitSomeList();
					}
				}
				LOG.traceInfo(LogModule.XMPP_PACKET, response.toXml());
				return;
			}

			switch (listType) {
				// list retrieved
				case 32:
					// Only the two "Some" list names build a PrivacyList. Any other name passes
					// null to handleContactEvent.
					PrivacyList list = null;
					if (request.getListName().equals("Qnext Deny Some")) {
						list = new PrivacyList(false, false, request.getListName(), iq.getItemsFor("Qnext Deny Some"));
					}
					else if (request.getListName().equals("Qnext Permit Some")) {
						list = new PrivacyList(false, false, request.getListName(), iq.getItemsFor("Qnext Permit Some"));
					}
					connection.getEventHandler().handleContactEvent(request.getPrivacy(), list);
					break;

				// list content received
				case 16384:
					if (debugEnabled) {
						LOG.traceInfo(LogModule.XMPP_CL, " got list: " + request.getListName() + "\n"
							+ response.toXml());
					}
					if (request.getListName().equals("Qnext Deny Some")) {
						connection.fillDenyList((PrivacyIQ) response);
					} else if (request.getListName().equals("Qnext Permit Some")) {
						connection.fillPermitList((PrivacyIQ) response);
					}
					connection.getEventHandler().onListUpdated();
					break;

				// privacy error report
				case 4:
					if (iq.getError() != null) {
						connection.getEventHandler().handlePrivacyError(iq.getError());
					}
					break;

				// list created
				case 16:
					if (debugEnabled) {
						LOG.traceInfo(LogModule.XMPP_PACKET, "Created privacy list "+request.getListName());
					}
					connection.getEventHandler().onListUpdated();
					break;

				// contacts of a list updated
				case 4096:
					// Undoes case 8192's grouping: the user is removed from the deny or permit
					// group that matches the list name.
					if (request.getListName().equals("Qnext Deny Some")) {
						connection.getEventHandler().removeUserFromGroups(ContactListType.DENY_TYPE, request.getUser(), null);
					} else if (request.getListName().equals("Qnext Permit Some")) {
						connection.getEventHandler().removeUserFromGroups(ContactListType.PERMIT_TYPE, request.getUser(), null);
					}
					break;

				// active list changed
				case 8192:
					if (request.getListName().equals("Qnext Deny Some")) {
						connection.getEventHandler().addUserToGroups(ContactListType.DENY_TYPE, request.getUser(), null);
						// Only for the deny list: listeners also get a status message for the
						// user's uid carrying a newly constructed EIMStatus.
						StatusMessage statusMessage = new StatusMessage(request.getUser().getUid(), new EIMStatus());
						connection.notifyListeners(statusMessage);
					} else if (request.getListName().equals("Qnext Permit Some")) {
						connection.getEventHandler().addUserToGroups(ContactListType.PERMIT_TYPE, request.getUser(), null);
					}
					break;

				// list deleted
				case 256:
					break;

				// default list set
				case 64:
					// The list name from the request, not from the reply, is applied as the
					// privacy mode.
					connection.applyPrivacyMode(request.getListName());
					break;

				default:
					throw new IllegalArgumentException("Are YOU KIDDING?!");
			}
		}
	}
}

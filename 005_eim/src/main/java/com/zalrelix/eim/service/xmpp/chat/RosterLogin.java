package com.zalrelix.eim.service.xmpp.chat;

import com.zalrelix.eim.model.AddressBookModel;
import com.zalrelix.eim.model.IEIMFactoryObject;
import com.zalrelix.eim.service.xmpp.chat.error.PrivacyIQ;
import com.zalrelix.eim.service.xmpp.chat.outgoing.OutgoingPacket;
import com.zalrelix.eim.service.xmpp.error.IQ;
import com.zalrelix.eim.service.xmpp.error.Stanza;
import com.zalrelix.eim.service.xmpp.handler.PacketCollector;
import com.zalrelix.eim.service.xmpp.task.AsyncTask;
import com.zalrelix.eim.service.xmpp.task.TaskListener;
import com.zalrelix.eim.service.xmpp.task.XmppTask;

/**
 * The steps after a login: the roster is loaded into a contact list, then the name of the active
 * privacy list is asked for.
 */
public class RosterLogin extends AsyncTask {
	private final AddressBookModel contactList = new AddressBookModel();
	private volatile String activePrivacyList = null;

	public RosterLogin(TaskListener listener, IEIMFactoryObject factory, AbstractXmppConnection connection) {
		super(listener, connection);
		execute(new RosterLoadTask(this, connection, contactList, factory));
		execute(new ActiveListTask(this, connection));
	}

	public AddressBookModel getContactList() {
		return contactList;
	}

	/**
	 * @return the name of the active privacy list, or null if there is none or the server has no
	 *         privacy lists
	 */
	public String getActivePrivacyList() {
		return activePrivacyList;
	}

	/**
	 * Asks for the privacy lists; the answer names the active one.
	 */
	private class ActiveListTask extends XmppTask implements PacketCollector {

		ActiveListTask(TaskListener listener, AbstractXmppConnection connection) {
			super(listener, connection);
		}

		public void run() {
			PrivacyIQ request = new PrivacyIQ();
			request.setType(IQ.IQType.GET);
			connection.collectReply(new OutgoingPacket(request.getPacketId())).setCollector(this);
			connection.sendPacket(request);
		}

		public void processPacket(Stanza packet, PendingReply pendingReply) {
			pendingReply.cancel();
			if (packet instanceof PrivacyIQ && packet.getError() == null) {
				activePrivacyList = ((PrivacyIQ) packet).getActiveName();
			}
			done();
		}
	}
}

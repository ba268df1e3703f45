package com.zalrelix.eim.service.xmpp.chat.extension.filetransfer;

import com.zalrelix.eim.service.xmpp.chat.AbstractXmppConnection;
import com.zalrelix.eim.service.xmpp.chat.PacketListener;
import com.zalrelix.eim.service.xmpp.chat.extension.provider.StreamInitiation;
import com.zalrelix.eim.service.xmpp.chat.filter.PacketFilter;
import com.zalrelix.eim.service.xmpp.error.IQ;
import com.zalrelix.eim.service.xmpp.error.Stanza;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * File transfers of a connection: creates the outgoing ones and hands the file offers received to
 * the handlers added.
 */
public class TransferFactory {

	private final AbstractXmppConnection connection;
	private final List<IncomingFileHandler> handlers = new CopyOnWriteArrayList<IncomingFileHandler>();
	private final OfferListener offers = new OfferListener();

	public TransferFactory(AbstractXmppConnection connection) {
		this.connection = connection;
	}

	/**
	 * @param jid the full JID (with resource) of the contact to send files to
	 */
	public OutgoingTransfer createTransfer(String jid) {
		return new OutgoingTransfer(connection, jid);
	}

	/**
	 * Offers are listened for from the first handler on.
	 */
	public void addListener(IncomingFileHandler handler) {
		if (handlers.isEmpty()) {
			connection.addPacketListener(offers, offers);
		}
		handlers.add(handler);
	}

	public void removeListener(IncomingFileHandler handler) {
		handlers.remove(handler);
		if (handlers.isEmpty()) {
			connection.removePacketListener(offers);
		}
	}

	private class OfferListener implements PacketListener, PacketFilter {

		public boolean accept(Stanza packet) {
			return packet instanceof StreamInitiation.Offer && ((IQ) packet).getType() == IQ.IQType.SET
				&& ((StreamInitiation.Offer) packet).getFileName() != null;
		}

		public void onPacket(Stanza packet) {
			for (IncomingFileHandler handler : handlers) {
				handler.onFileRequest(new IncomingFile(connection, (StreamInitiation.Offer) packet));
			}
		}
	}
}

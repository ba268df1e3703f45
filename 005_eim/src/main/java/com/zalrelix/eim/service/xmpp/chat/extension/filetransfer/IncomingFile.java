package com.zalrelix.eim.service.xmpp.chat.extension.filetransfer;

import com.zalrelix.eim.model.transfer.SharedFile;
import com.zalrelix.eim.service.xmpp.chat.AbstractXmppConnection;
import com.zalrelix.eim.service.xmpp.chat.extension.provider.StreamInitiation;
import com.zalrelix.eim.service.xmpp.error.IQ;
import com.zalrelix.eim.service.xmpp.error.Stanza;

/**
 * A file offered by a contact (a stream initiation received), waiting to be accepted or declined.
 */
public class IncomingFile {

	private final AbstractXmppConnection connection;
	private final StreamInitiation.Offer offer;

	IncomingFile(AbstractXmppConnection connection, StreamInitiation.Offer offer) {
		this.connection = connection;
		this.offer = offer;
	}

	/**
	 * @return the full JID of the contact offering the file
	 */
	public String getFrom() {
		return offer.getFrom();
	}

	/**
	 * @return the size of the offered file in bytes, or -1 if not given
	 */
	public long getSize() {
		return offer.getFileSize();
	}

	/**
	 * @return the names of the files offered (one file an offer)
	 */
	public String[] getData() {
		return new String[] { offer.getFileName() };
	}

	public SharedFile getSharedFile(int index) {
		return new SharedFile(getData()[index], getSize());
	}

	public String getDescription() {
		return offer.getFileDescription();
	}

	/**
	 * Refuses the offer (forbidden), as XEP-0095 asks of a declined stream initiation.
	 */
	public void decline() {
		connection.sendPacket(errorReply(offer, new Stanza.Error(403, "cancel", "forbidden", "Offer declined")));
	}

	/**
	 * @return the session that receives the file once its target is set
	 */
	public FileTransferSession createSession() {
		return new FileTransferSession(connection, offer);
	}

	/**
	 * An error answer to a request iq: same id, sent back to its sender.
	 */
	static IQ errorReply(IQ request, Stanza.Error error) {
		IQ reply = new IQ();
		reply.setType(IQ.IQType.ERROR);
		reply.setPacketId(request.getPacketId());
		reply.setTo(request.getFrom());
		reply.setError(error);
		return reply;
	}
}

package com.zalrelix.eim.service.xmpp.file;

/**
 * A file transfer with one XMPP contact, as the client's transfer manager keeps it.
 */
public interface IEIMXmppFileTransfer {

	/**
	 * @return the full JID of the other side of the transfer
	 */
	String getRecipient();

	/**
	 * Stops the transfer and closes its stream.
	 */
	void cancel();
}

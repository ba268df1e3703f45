/*
 * Reacts to incoming file offers. Offers with a total size of zero or less are declined and a
 * warning is logged. Other offers go to the client's listeners as a FileSendRequest, which carries
 * the sender as a user, the offer data and its length, the size, and an IncomingFileTransfer that
 * wraps the offer.
 */
package com.zalrelix.eim.service.xmpp.filetransfer;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.dev.EIMLogger.LogModule;
import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.model.event.FileSendRequest;
import com.zalrelix.eim.service.xmpp.XmppClient;
import com.zalrelix.eim.service.xmpp.chat.extension.filetransfer.IncomingFile;
import com.zalrelix.eim.service.xmpp.chat.extension.filetransfer.IncomingFileHandler;

public class IncomingFileListener implements IncomingFileHandler {
	private XmppClient session;

	public IncomingFileListener(XmppClient session) {
		this.session = session;
	}

	public void onFileRequest(final IncomingFile request) {
		if (request.getSize() <= 0) {
			request.decline();
			EIMLogger.getInstance()
					.traceWarn(LogModule.XMPP_JINGLE, "Won't accept files fith total size <= 0B"); //$NON-NLS-1$
		} else {
			// The sender address from the offer is turned into a user through the client's
			// factory.
			UidUser from = session.getFactory().createUidUser(request.getFrom());

			session.notifyListeners(new FileSendRequest(from, request.getData().length, request
					.getSize(), request.getData(), new IncomingFileTransfer(session, request)));
		}

	}
}

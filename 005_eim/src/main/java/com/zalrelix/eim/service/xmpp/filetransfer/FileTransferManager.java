/*
 * Creates outgoing file transfers to a contact and keeps every one it opens, so that all of them,
 * or those for one address, can be cancelled later. In openSession, the contact's "StrInter1"
 * property becomes the resource part of the address. The TransferFactory then builds a transfer
 * for that address, which is registered and wrapped in an OutgoingFileTransfer, and each file is
 * queued on it. The constructor must run first because it builds the factory; release sets the
 * factory to null and empties the list.
 */
package com.zalrelix.eim.service.xmpp.filetransfer;

import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.dev.EIMLogger.LogModule;
import com.zalrelix.eim.model.ContactRepository;
import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.model.exception.EIMExceptionContainer;
import com.zalrelix.eim.model.transfer.EIMClientSession;
import com.zalrelix.eim.model.transfer.TransferManager;
import com.zalrelix.eim.service.xmpp.XmppClient;
import com.zalrelix.eim.service.xmpp.chat.extension.filetransfer.OutgoingTransfer;
import com.zalrelix.eim.service.xmpp.chat.extension.filetransfer.TransferFactory;
import com.zalrelix.eim.service.xmpp.file.IEIMXmppFileTransfer;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class FileTransferManager implements TransferManager {
	/**
	 * Built from the client's underlying connection; openSession depends on it, so it is only
	 * usable until release.
	 */
	private TransferFactory transferManager;
	/**
	 * Only addTransfer adds entries, and it only takes XmppTransfer, which is what makes the casts
	 * in release and cancelTransfersFor hold.
	 */
	private List<IEIMXmppFileTransfer> transfers = new ArrayList<IEIMXmppFileTransfer>();
	private XmppClient connection;

	public FileTransferManager(final XmppClient connection) {
		this.connection = connection;
		transferManager = new TransferFactory(connection.getConnection());
	}

	public EIMClientSession openSession(final UidUser to, @SuppressWarnings("rawtypes") final Set files) {

		ContactRepository repo = connection.getTypeManager();
		
		String resource;
		try {
			// If the property lookup fails, the error is logged and null is returned before any
			// transfer is created.
			resource = (String) repo.getUserProperty(to, "StrInter1"); //$NON-NLS-1$
		} catch (EIMExceptionContainer e1) {
			EIMLogger.getInstance().traceErrWithError(LogModule.XMPP, "Error getting resource: ", e1);
			return null;
		}
		
		// For example, name "bob@host" and resource "laptop" give "bob@host/laptop".
		String jid = to.getName() + "/" + resource; //$NON-NLS-1$
		
		OutgoingTransfer transfer = transferManager.createTransfer(jid);
		// Registered before files are queued, so release or cancelTransfersFor can reach it from
		// this point on.
		addTransfer(transfer);
		OutgoingFileTransfer eimClientSession = new OutgoingFileTransfer(transfer);
		for (@SuppressWarnings("rawtypes")
		Iterator iterator = files.iterator(); iterator.hasNext();) {
			// The raw Set gives no type check, so every element must be a File or this cast
			// throws; each is queued with its absolute path, short name and length, with the
			// session as the last argument.
			File f = (File) iterator.next();
			transfer.addFile(f.getAbsolutePath(), f.getName(), f.length(), null,
					eimClientSession);
		}

		return eimClientSession;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void release() {
		transferManager = null;
		connection.resetPrivacyHandler();
		for (XmppTransfer t : (List<XmppTransfer>) (List) transfers) {
			t.cancel();
		}
		transfers.clear();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	void addTransfer(final XmppTransfer transfer) {
		((List) transfers).add(transfer);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void cancelTransfersFor(final String address) {
		List<XmppTransfer> cancelled = new ArrayList<XmppTransfer>();
		for (XmppTransfer baseTransfer : (List<XmppTransfer>) (List) transfers) {
			if (baseTransfer.getRecipient().equals(address)) {
				baseTransfer.cancel();
				cancelled.add(baseTransfer);
			}
		}
		
		// Matches are gathered first and removed after the loop, because removing inside the
		// for-each would throw ConcurrentModificationException.
		transfers.removeAll(cancelled);

	}

}

package qnext.peernode.transfer;

import java.io.File;
import java.util.List;

import qnext.client.implement.PeerNodeAPI;
import qnext.services.DefaultPeerNodeMenu;
import qnext.services.api.PeerMenuAPI;
import qnext.services.peernode.PeerDataRegistry;
import qnext.services.peernode.PeerDataRegistryEntry;

/**
 * The "File Transfer" peer node; its API is a FileTransferAPI.
 */
public class TransferNode extends DefaultPeerNodeMenu {
	private final FileTransferAPI transferAPI = new FileTransferAPI(this);

	public String getName() {
		return "File Transfer";
	}

	public PeerNodeAPI getPeerNodeAPI() {
		return transferAPI;
	}

	/**
	 * Takes the packets of the transfers over peer links.
	 */
	public void initialize() {
		PeerDataRegistry.addPeerDataRegistryEntry(new PeerDataRegistryEntry(transferAPI, new Class[] {FileTransferAPI.Packet.class}));
	}

	/**
	 * Files dropped on a contact are this node's to send (0); anything else is left to others (2).
	 */
	public int getDropStatus(Object item) {
		if (!(item instanceof List) || ((List) item).isEmpty())
			return 2;
		for (Object file : (List) item) {
			if (!(file instanceof File) || !((File) file).isFile())
				return 2;
		}
		return 0;
	}

	/**
	 * Sends each dropped file to the contact, into its download folder.
	 */
	public void dropData(int uid, Object item) {
		for (Object file : (List) item) {
			transferAPI.sendFile(uid, ((File) file).getPath(), null, null, null, true, 0);
		}
	}

	PeerMenuAPI getMenuAPI() {
		return api;
	}
}

package qnext.peernode.transfer;

import qnext.client.implement.PeerNodeAPI;
import qnext.services.DefaultPeerNodeMenu;
import qnext.services.api.PeerMenuAPI;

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

	PeerMenuAPI getMenuAPI() {
		return api;
	}
}

package qnext.peernode.transfer;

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

	PeerMenuAPI getMenuAPI() {
		return api;
	}
}

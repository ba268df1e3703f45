package qnext.services.peernode;

/**
 * A protocol client as the owner of a protocol container in the contact list
 * (PeerMenuAPI.createNode, PeerNodeWrapper.getClientSubscriber).
 */
public interface ProtocolSubscriber {
}

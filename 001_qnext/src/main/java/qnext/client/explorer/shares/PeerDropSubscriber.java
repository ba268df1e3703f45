package qnext.client.explorer.shares;

import qnext.client.user.PeerNode;

/**
 * Receives the contact nodes dropped on a PeerDrop target, with the context object the target
 * was made with.
 */
public interface PeerDropSubscriber
{
	public void peerDropped(PeerNode node,Object context);
}

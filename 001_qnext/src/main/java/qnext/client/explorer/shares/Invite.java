package qnext.client.explorer.shares;

import qnext.client.user.PeerNode;
import qnext.client.user.Zone;

/**
 * An invitation to be sent: the contact node that is invited and the zone it is invited to.
 */
public final class Invite
{
	private final PeerNode	node;
	private final Zone		zone;

	public Invite(PeerNode node,Zone zone)
	{
		this.node=node;
		this.zone=zone;
	}

	public PeerNode getNode()
	{
		return node;
	}

	public Zone getZone()
	{
		return zone;
	}
}

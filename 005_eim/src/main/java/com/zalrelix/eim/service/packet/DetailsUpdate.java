/*
 * Immutable outgoing request that carries a user's details, whether that user is the owner, and a
 * revision number. It is always created with the DetailsUpdate packet type and the AVAILABLE
 * presence state, and it exposes its fields only through getters.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.eim.model.EIMDetailsUser;
import com.zalrelix.eim.model.UidUser;
import com.zalrelix.eim.service.session.PresenceState;

public final class DetailsUpdate extends UnknownRequest
{
	private final UidUser uidUser;
	private final boolean owner;
	private final EIMDetailsUser details;
	private final int revision;

	public DetailsUpdate(UidUser uidUser, boolean owner, EIMDetailsUser details, int revision)
	{
		super(PacketType.DetailsUpdate, PresenceState.AVAILABLE);
		this.uidUser = uidUser;
		this.owner = owner;
		this.details = details;
		this.revision = revision;
	}

	public UidUser getUidUser()
	{
		return(uidUser);
	}

	public boolean isOwner()
	{
		return(owner);
	}

	public final EIMDetailsUser getDetails()
	{
		return(details);
	}

	@Override
	public String toString()
	{
		// The revision is left out of the string form.
		return(super.toString()+
				"\n\tuidUser="+uidUser+
				", isOwner="+owner+
				", details="+details);
	}

	public int getRevision(){
		return revision;
	}
}

package qnext.client.internal;

import com.zalrelix.service.resource.IService;

import qnext.client.implement.PeerService;
import qnext.client.server.ClientContext;
import qnext.client.user.Zone;
import qnext.client.user.ZoneInstance;
import qnext.client.user.AccountZoneList;

public class ResourceManager
{
	private ClientContext	context;

	private AccountZoneList	zones;

	public ResourceManager(ClientContext context, AccountZoneList zones)
	{
		this.context = context;
		this.zones = zones;
	}

	/**
	 * A null zone or a null instance yields null rather than an exception.
	 */
	private PeerService peerServiceOf(Zone z)
	{
		if(z != null)
		{
			ZoneInstance zi = z.getInstance(context, true);
			if(zi != null)
			{
				return zi.getPeerService();
			}
		}
		return null;
	}

	/**
	 * The resources are those of the zone's running service (started with the zone's data, as
	 * for a peer viewing it), not of the loaded service, which holds no zone's contents.
	 */
	private IService resourceSessionOf(Zone z)
	{
		ZoneInstance zi = (z != null ? z.getInstance(context, true) : null);
		PeerService ps = (zi != null ? zi.startService() : null);
		return (ps != null ? ps.getResourceSession() : null);
	}

	public int getZoneCount()
	{
		return zones.getCount();
	}

	public int indexToID(int index)
	{
		Zone z = zones.getZoneAt(index);
		// Returns -1 when no zone is found at index.
		return (z == null ? -1 : z.getID());
	}
	
	public IService getZoneResource(int index)
	{
		return resourceSessionOf(zones.getZone(index));
	}
	
	public PeerService getZoneService(int index)
	{
		return peerServiceOf(zones.getZone(index));
	}
	
	public boolean isZoneAccessible(int occurrence, int index)
	{
		// Accessible means the access list finds an entry for this occurrence and index.
		return context.getZoneManager().getAccessList().find(occurrence, index) != null;
	}
}

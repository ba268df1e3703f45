/*
 * Builds hidden, temporary, instanced zones that are neither public nor persistent, each with one
 * instance of a service given by id. createZone only builds one. createZoneAndBroadcast also
 * registers the key, adds the zone to the account, activates it, posts a LocalZoneEvent and
 * records it on the local and recipient nodes before sharing it.
 */
package qnext.client.izones;

import com.zalrelix.utility.Toolbox;

import java.awt.Point;
import java.awt.Rectangle;

import qnext.client.events.LocalZoneEvent;
import qnext.client.implement.PeerConfiguration;
import qnext.client.implement.PeerService;
import qnext.client.server.ClientContext;
import qnext.client.user.UserAccount;
import qnext.client.user.Zone;
import qnext.client.user.ZoneInstance;
import qnext.services.support.ServiceInfo;

public final class ZoneCreator {
	// Fields
	private ClientContext server;
	
	// Constructor
	public ZoneCreator(final ClientContext server) {
		this.server = server;
	}
	
	// Methods
	private String uniqueZoneName(final String serviceName) {
		// Fills %1 with the service name, then tries %2 as 1, 2 and so on. If "Chess 1" is taken
		// and "Chess 2" is free, it returns "Chess 2".
		final String zoneName = Toolbox.replaceAll(server.skin.findStringTableEntry("izone.name"), "%1", serviceName);
		for (int number = 1;;++number) {
			final String proposed = Toolbox.replaceAll(zoneName, "%2", Integer.toString(number));
			if (server.getUsers().getCurrentAccount().getZones().isNameAvailable(null, proposed))
				return proposed;
		}
	}
	
	/**
	 * variables needs at least two entries: index 0 becomes launch data and index 1 session data.
	 * The service's configuration supplies the fixed width and height that follow the 100 by 100
	 * bounds.
	 */
	private void configureZone(final Zone zone, final String id, final String[] variables) {
		final PeerService service = (PeerService) server.getServices().getService(id);
		final PeerConfiguration configuration = (PeerConfiguration) server.getConfigurations().getConfiguration(ServiceInfo.getConfigurationID(service));
		
		final ZoneInstance instance = new ZoneInstance(server, zone);
		instance.setServiceName(ServiceInfo.getServiceName(service));
		instance.setServiceClass(ServiceInfo.getServiceClass(service));
		instance.setServiceVersion(ServiceInfo.getServiceVersion(service));
		instance.setLockPolicy(1);
		instance.setSessionData(variables[1]);
		instance.setLaunchData(variables[0]);
		instance.setBounds(new Rectangle(0, 0, 100, 100));
		final Point fixedSize = configuration.getFixedSize();
		instance.setWidth(fixedSize.x);
		instance.setHeight(fixedSize.y);
		instance.setServiceResource(server.getServiceResource(service.getIdentification()));

		// Add instance to zone
		zone.addInstance(instance);
	}
	
	public Zone createZone(final String id, final String name) {
		final Zone zone = new Zone(server);
		zone.setTemporary(true);
		zone.setInstanced(true);
		zone.setHidden(true);
		zone.setName(uniqueZoneName(name));
		zone.setFolder(server.getUsers().getCurrentAccount().getZones().getDefaultFolder());
		zone.getSettings().setPublic(false);
		zone.getSettings().setPersistent(false);
		
		// Empty launch and session data.
		configureZone(zone, id, new String[] {"", ""});
		
		return zone;
	}
	
	public Zone createZoneAndBroadcast(final String id, final String name, final int[] recipients, final String[] services) {
		final Zone zone = new Zone(server);
		zone.setTemporary(true);
		zone.setInstanced(true);
		zone.setHidden(true);
		zone.setName(uniqueZoneName(name));
		zone.setFolder(server.getUsers().getCurrentAccount().getZones().getDefaultFolder());
		// Registers the zone key against the zone id so it can be resolved, such as through the
		// link built from that key.
		server.zoneStore.getKeyIndex().register(zone.getZoneKey(), zone.getZoneID());
		zone.getSettings().setPublic(false);
		zone.getSettings().setPersistent(false);
		
		configureZone(zone, id, services);
		server.getUsers().getCurrentAccount().getZones().addZone(zone);
		
		zone.activate();
		
		server.events.postEvent(new LocalZoneEvent(zone.getZoneID(), 0));
		
		// Register the zone for the local user and each recipient
		final UserAccount account = server.getUsers().getCurrentAccount();
		// The zone goes on the local user's node and on each recipient's node; a null recipients
		// array adds only the local one.
		account.getPeerTree().findNodeByUid(account.getUID()).zones.addZone(zone.getZoneID(), false);
		if (recipients != null) for (int i = 0; i < recipients.length; i++)
			account.getPeerTree().findNodeByUid(recipients[i]).zones.addZone(zone.getZoneID(), false);
		// The zone is shared with every node in the peer tree.
		server.shareZone(server.getUsers().getCurrentAccount().getPeerTree().getNodesArray(), zone, true, false, true);
		
		return zone;
	}
}

package qnext.services.calls;

import qnext.client.implement.PeerService;

/**
 * Static pass-throughs to a PeerService for the client it pairs with. Each runs on the caller's
 * thread.
 */
public final class ServiceProxy {

	// return the identification of the service's client, the key of the client registry.

	public static String getName (PeerService service) {
		return service.getClientIdentification();
	}

	// return the version of the service's client.

	public static String getVersion (PeerService service) {
		return service.getClientVersion();
	}
}

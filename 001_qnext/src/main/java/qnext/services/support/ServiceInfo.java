package qnext.services.support;

import qnext.client.implement.PeerService;

/**
 * Static pass-throughs to a PeerService for what a zone instance records of it. Each runs on the
 * caller's thread.
 */
public final class ServiceInfo {

	// return the identification of the service's configuration, the key of the configuration registry.

	public static String getConfigurationID (PeerService service) {
		return service.getConfigurationIdentification();
	}

	// return the identification of the service, the key of the service registry.

	public static String getServiceName (PeerService service) {
		return service.getIdentification();
	}

	// return the class of the service.

	public static String getServiceClass (PeerService service) {
		return service.getClass().getName();
	}

	// return the service version.

	public static String getServiceVersion (PeerService service) {
		return service.getVersion();
	}
}

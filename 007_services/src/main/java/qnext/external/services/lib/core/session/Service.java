package qnext.external.services.lib.core.session;

/**
 * The session with a service on the other side of a connection: send hands the service a
 * request.
 */
public interface Service {
	/**
	 * Hands the request to the service; false when it could not be sent.
	 */
	public boolean send(byte[] request);
}

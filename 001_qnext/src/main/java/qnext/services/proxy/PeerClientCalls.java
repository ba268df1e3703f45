package qnext.services.proxy;

import com.zalrelix.skin.Skin;

import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import qnext.client.implement.PeerClient;
import qnext.client.user.PeerServiceDescriptor;
import qnext.client.zone.ZoneLinks;
import qnext.services.api.BroadcastNode;
import qnext.services.api.ClientAPI;

/**
 * Lifecycle calls are routed through ProxyCallWorker and wait for it. Simple queries and setters
 * run directly on the caller's thread.
 */
public final class PeerClientCalls {

	// timeouts for calls.

	private static final int INITIALIZE_TIMEOUT = 20 * 1000;
	private static final int THREAD_TIMEOUT     = 10 * 1000;
	private static final int CLOSE_TIMEOUT      = 10 * 1000;
	private static final int SEARCH_TIMEOUT     = 10 * 1000;
	private static final int ATTACH_TIMEOUT     = 10 * 1000;
	private static final int ZONE_TIMEOUT       = 10 * 1000;
	private static final int STREAM_TIMEOUT     = 10 * 1000;
	private static final int DEFAULT_TIMEOUT    = 10 * 1000;

	// return the node.

	public static DefaultMutableTreeNode getClientNode (PeerClient client) {
		return client.getNode();
	}

	// convert to string.

	public static String clientToString (PeerClient client) {
		return client.toString();
	}

	// return the client name.

	public static String getClientName (PeerClient client) {
		return client.getName();
	}

	// return the client identification.

	public static String getClientIdentification (PeerClient client) {
		return client.getIdentification();
	}

	// return the client version.

	public static String getClientVersion (PeerClient client) {
		return client.getVersion();
	}

	// see if the peer client requires a connection.

	public static boolean clientRequiresConnection (PeerClient client) {
		return client.requiresConnection();
	}

	// see if client requires a displayable component.

	public static boolean clientRequiresComponent (PeerClient client) {
		return client.requiresComponent();
	}

	// return the client's minimum size.

	public static Dimension getClientMinimumSize (PeerClient client) {
		return client.getMinimumSize();
	}

	// initialize the client.

	public static boolean initializeClient (PeerClient client, BroadcastNode node,
					   JPanel panel, PeerServiceDescriptor descriptor)
											throws Exception {

		// executeAndWait blocks the caller until the worker finishes, so calling it on the event
		// dispatch thread would freeze the UI for that whole time.
		if (SwingUtilities.isEventDispatchThread())
			throw new Exception("Attempt to initialize client on the event dispatch thread");
		ProxyCallWorker.Result result = new ProxyCallWorker(client,
						ProxyCallWorker.CLIENT_INITIALIZE, INITIALIZE_TIMEOUT,
								node, panel, descriptor).executeAndWait();
		// A failed call, including one with wrong argument types, returns false. On success the
		// client's result must be a Boolean.
		if (!result.succeeded)
			return false;
		else
			return ((Boolean)result.value).booleanValue();
	}

	// close the client.

	public static void closeClient (PeerClient client) {

		// Unlike the other lifecycle calls, closing runs directly on the calling thread after the
		// skin's thread check.
		com.zalrelix.skin.Skin.validateThread();
		client.closeClient();
	}

	// set the API.

	public static void setClientAPI (PeerClient client, ClientAPI api) {
		client.setAPI(api);
	}

	// parse client data.

	public static boolean parseClientData (PeerClient client, BroadcastNode node,
						       Object data) {
		return client.parseData(node, data);
	}

	// thread initialized.

	public static void threadInitialized (PeerClient client, BroadcastNode node, Object data) {

		// The result is discarded, so a failure here shows up only in the worker's error log.
		new ProxyCallWorker(client, ProxyCallWorker.THREAD_INITIALIZED, THREAD_TIMEOUT,
				       node, data).executeAndWait();
	}

	// thread closing.

	public static void threadClosing (PeerClient client, Object data) {

		new ProxyCallWorker(client, ProxyCallWorker.THREAD_CLOSING, THREAD_TIMEOUT,
				       data).executeAndWait();
	}

	// thread failed.

	public static void threadFailed (PeerClient client, Object data) {

		new ProxyCallWorker(client, ProxyCallWorker.THREAD_FAILED, THREAD_TIMEOUT,
				       data).executeAndWait();
	}

	// zone activate.

	public static void zoneActivate (PeerClient client, boolean active) {

		// Boxed because the worker passes all arguments as Object.
		new ProxyCallWorker(client, ProxyCallWorker.ZONE_ACTIVATE, ZONE_TIMEOUT,
							   Boolean.valueOf(active)).executeAndWait();
	}

	// attach peer clients.

	public static void attachPeerClient (PeerClient client, PeerClient host) {

		new ProxyCallWorker(client, ProxyCallWorker.ATTACH_CLIENT, ATTACH_TIMEOUT,
							     host).executeAndWait();
	}

	// detach peer clients.

	public static void detachPeerClient (PeerClient client, PeerClient host) {

		// Detaching reuses the attach timeout.
		new ProxyCallWorker(client, ProxyCallWorker.DETACH_CLIENT, ATTACH_TIMEOUT,
							     host).executeAndWait();
	}

	// see if the client is streamable.

	public static boolean isClientStreamable (PeerClient client) {
		return client.isStreamable();
	}

	// initialize search criteria on a worker thread without waiting.  if threaded,
	// the links are notified when the call has finished.

	public static void initializeSearch (PeerClient client, ZoneLinks links,
								boolean threaded, int index) {

		// Both forms return at once without a result. Only the threaded form passes the links and
		// index, so only it notifies searchCriteriaInitialized when the call ends.
		if (threaded)
			new ProxyCallWorker(client, links, index,
					ProxyCallWorker.CLIENT_INIT_SEARCH,
					SEARCH_TIMEOUT).execute(false);
		else
			new ProxyCallWorker(client, ProxyCallWorker.CLIENT_INIT_SEARCH,
						SEARCH_TIMEOUT).execute(false);
	}
}

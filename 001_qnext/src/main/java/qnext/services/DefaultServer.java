package qnext.services;

import com.zalrelix.service.resource.IService;

import java.net.Socket;
import java.util.Hashtable;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.tree.DefaultMutableTreeNode;

import qnext.client.http.HTTPConnect;
import qnext.client.implement.HTTPService;
import qnext.client.implement.PeerService;
import qnext.services.api.BroadcastNode;
import qnext.services.api.ServiceAPI;

/**
 * Base service whose hooks are no-ops or return fixed defaults. It is ordered by name and exposed
 * in the tree through its own node.
 */
public class DefaultServer implements PeerService, HTTPService {

	// the server API.

	protected ServiceAPI api = null;

	// the configuration and peer data for the service.

	protected String configurationData = null;
	/**
	 * These hold whatever initializeService received, null included. Nothing in this class parses
	 * them.
	 */
	protected String serverData        = null;

	// icons.

	private ImageIcon configIcon  = null;
	/**
	 * None of the icons is assigned in this class, so the icon getters return null here.
	 */
	private ImageIcon wizardIcon  = null;
	private ImageIcon contactIcon = null;

	// parent tree node.

	private DefaultMutableTreeNode node = new DefaultMutableTreeNode(this);

	// constructor.

	public DefaultServer () { }

	// compare (Comparable interface).

	public int compareTo (Object other) {

		// Any object that is not a PeerService compares as equal. getName() must not return null.
		if (other instanceof PeerService)
			return getName().compareTo(((PeerService)other).getName());
		else
			return 0;
	}

	// return the service tree node.

	public final DefaultMutableTreeNode getNode () { return node; }

	// to string.

	public final String toString () { return getName(); }

	// return the service name.

	public String getName () { return "Default Server"; }

	// return the service identification string.

	public String getIdentification () { return "DEFAULTSERVER"; }

	// return the service version.

	public String getVersion () { return "1.00.00"; }

	// return the client identification string.

	public String getClientIdentification () { return "DEFAULTCLIENT"; }

	// return the client version.

	public String getClientVersion () { return "1.00.00"; }

	// return the configuration identification string.

	public String getConfigurationIdentification () { return "DEFAULTCONFIG"; }

	// return the configuration version.

	public String getConfigurationVersion () { return "1.00.00"; }

	// initialize the server.

	public boolean initializeService (String configurationData, String serverData) {

		// Both strings are stored unchecked, and initialization always reports success.
		this.configurationData = configurationData;
		this.serverData        = serverData;
		return true;
	}

	// stop the service.

	public void closeService () { }

	// delete the service.

	public void deleteService () { }

	// set the service API.

	public final void setAPI (ServiceAPI api) { this.api = api; }

	// parse data sent with a thread.

	public boolean parseData (BroadcastNode node, Object data) { return false; }

	// called to add a thread to a service.

	public void threadAdded (BroadcastNode node, int newState) { }

	// called to remove a thread from a service.

	public void threadRemoved (BroadcastNode node, int newState) { }

	// return the configuration icon for the server.

	public Icon getConfigurationIcon () { return configIcon; }

	// return the wizard icon to use for this service.

	public Icon getWizardIcon () { return wizardIcon; }

	// return the contact icon.

	public Icon getContactIcon () { return contactIcon; }

	// return the search data.

	public String getContentSearchData () { return ""; }

	// return the properties.

	public Hashtable getProperties () { return null; }

	// see if a resource is associated with this request.

	public boolean processResourceRequest (HTTPConnect connection) {
		// False means this service handles no resource requests.
		return false;
	}

	// sharing service: return the GET response.

	public boolean processGet (HTTPConnect connection) { return false; }

	// sharing service:  return the POST response.

	public boolean processPost (HTTPConnect connection) { return false; }

	// sharing service:  returns true if the resource should be sent.

	public boolean sendingResource (HTTPConnect connection, String url) { return true; }

	// sharing service:  process an HTTP child connection.

	public void processChildConnection (HTTPConnect connection, int length,
											     Socket socket) { }

	// child socket support level.

	public int getSupportLevel () {
		// Level 0 is the default reported for child socket support.
		return 0;
	}

	// return the IService to use for the resource server.

	public IService getResourceSession () { return null; }
}

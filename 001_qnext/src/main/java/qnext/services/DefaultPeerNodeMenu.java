package qnext.services;

import com.zalrelix.skin.SkinRegistry;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JComponent;

import qnext.client.implement.PeerNodeAPI;
import qnext.client.implement.PeerNodeMenu;
import qnext.client.pending.PendingEvent;
import qnext.client.user.NodeEvent;
import qnext.services.api.PeerMenuAPI;

/**
 * Base peer node menu where every hook is a no-op or returns a fixed default. Stored server data
 * is tagged with getName(), so a subclass's name must stay the same between storing and restoring.
 */
public class DefaultPeerNodeMenu implements PeerNodeMenu {

	// peer node menu API reference.

	protected PeerMenuAPI api = null;

	// api for peer node menu function.

	private PeerNodeAPI peerNodeAPI = new PeerNodeAPI(this);

	// version for server data storage from peer nodes.

	private static final String NODE_VERSION = "100";

	// server data tag extensions for storage information.

	protected static final String SD_UID     = "uid";
	/**
	 * PeerNodeServerData matches stored entries against these suffixes, so renaming one makes
	 * earlier stored data unreadable.
	 */
	protected static final String SD_VERSION = "version";
	protected static final String SD_DATA    = "data";

	// default constructor.

	public DefaultPeerNodeMenu () { }

	// create the tree node menu.

	public void createNodeMenu (JComponent popup, int uid) { }

	// return the node menu name.

	public String getName () { return "Default Peer Node Menu"; }

	// set the peer node menu API reference.

	public void setAPI (PeerMenuAPI api) { this.api = api; }

	// initialize the peer node menu.

	public void initialize () { }

	// close the peer node menu.

	public void close () { }

	// called when a node has been updated.

	public void nodeUpdate (int uid, boolean active) { }

	// the node has changed.

	public void nodeChanged (int uid) { }

	// a node has been added.

	public void nodeAdd (int uid) { }

	// the node has been removed.

	public void nodeRemove (int uid) { }

	// return true to indicate the event was activated or false if not.

	public boolean eventActivated (int uid, NodeEvent event) {
		return false;
	}

	// return the node data.

	public String getNodeData (int uid) { return null; }

	// set the node data.

	public void setNodeData (int uid, String data) { }

	// return the drop status.

	public int getDropStatus (Object item) { return 2; }

	// a drop was done at the node.

	public void dropData (int uid, Object item) { }

	// perform an action command for the node.

	public void actionPerformed (int uid, String command) { }

	// perform a menu action.

	public void actionPerformed (ActionEvent event) { }

	// return true if this is the default peer menu.

	public boolean isDefault () { return false; }

	// return the peer node API.

	public PeerNodeAPI getPeerNodeAPI () { return peerNodeAPI; }

	// initialize the skin registry.

	public void initializeSkinRegistry (SkinRegistry registry) { }

	// return the configuration data.

	public String getConfigurationData (int uid) { return null; }

	// set the configuration data.

	public void setConfigurationData (int uid, String data) { }

	// process a pending event.

	public boolean processPendingEvent (PendingEvent event, long timeCreated) {
		return true;
	}

	// return the tree node image to display.

	public Icon getTreeNodeImage (int uid, NodeEvent nodeEvent) { return null; }

	// return the command to perform.

	public String getPerformCommand (int uid, NodeEvent nodeEvent) {
		return "perform";
	}

	// return the name to display for the event.

	public String getEventName (int uid, NodeEvent nodeEvent) { return getName(); }

	// return the data to store for a node event, or null for none.

	public Object writeNodeEvent (int uid, NodeEvent nodeEvent) {
		return null;
	}

	// read node event data.

	public void readNodeEvent (int uid, Object data) { }

	// return the tag.

	protected String getTag (String complete) {
		// With the default name, getTag(SD_UID) gives "Default Peer Node Menu.uid".
		return getName() + "." + complete;
	}

	// return the server data for storage.

	public ArrayList getServerStorageData () {

		// Requires setAPI to have been called first. Configuration data is looked up for the
		// current client thread ID, and null data means nothing is stored and null is returned.
		String data = getConfigurationData(api.getClientThreadID());
		if (data != null) {
			ArrayList al = new ArrayList();
			// Produces three "tag=value" strings, for example "Default Peer Node
			// Menu.version=100".
			al.add(getTag(SD_UID) + "=" + api.getClientThreadID());
			al.add(getTag(SD_VERSION) + "=" + NODE_VERSION);
			// The data is added as is. The reader splits each entry at the first '=', so an '='
			// inside the data survives a round trip.
			al.add(getTag(SD_DATA) + "=" + data);
			return al;
		}
		else
			return null;
	}

	// restore the configuration data from the server data storage.

	public void restoreServerStorageData (ArrayList serverDataArray) {

		// Any failure while parsing, such as a non-numeric uid or a non-String element, is printed
		// and ignored, and the configuration stays unchanged.
		try {
			PeerNodeServerData serverData = new PeerNodeServerData(this, serverDataArray);
			// Data is restored under the stored uid, not the current client thread ID, and only
			// when uid, version and data were all found.
			if (serverData.isValid())
				setConfigurationData(serverData.getUID(), serverData.getData());
		}
		catch (Throwable t) { t.printStackTrace(); }
	}
}

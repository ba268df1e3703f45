/*
 * Contract for a peer service plug-in; it extends Comparable, so services can be sorted. It names
 * the client and configuration components that go with it by identification and version, and it
 * supplies icons for the configuration, wizard and contact views. Its lifecycle is
 * initializeService, given a user name and a CRC string, then closeService or deleteService. Data
 * for a broadcast node goes to parseData, and threadAdded and threadRemoved report thread ids.
 * getResourceSession exposes the IService that ResourceManager returns for a zone's running
 * service.
 */
package qnext.client.implement;

import com.zalrelix.service.resource.IService;

import java.util.Hashtable;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

import qnext.services.api.BroadcastNode;
import qnext.services.api.ServiceAPI;

public interface PeerService extends Comparable
{

	public abstract DefaultMutableTreeNode getNode();

	public abstract String toString();

	public abstract String getName();

	public abstract String getIdentification();

	public abstract String getVersion();

	public abstract String getClientIdentification();

	public abstract String getClientVersion();

	public abstract String getConfigurationIdentification();

	public abstract String getConfigurationVersion();

	public abstract Icon getConfigurationIcon();

	public abstract Icon getWizardIcon();

	public abstract Icon getContactIcon();

	public abstract boolean initializeService( String username, String crc );

	public abstract void closeService();

	public abstract void deleteService();

	public abstract void setAPI( ServiceAPI api );

	public abstract boolean parseData( BroadcastNode node, Object data );

	public abstract void threadAdded( BroadcastNode node, int threadId );

	public abstract void threadRemoved( BroadcastNode node, int threadId );

	public abstract String getContentSearchData();

	public abstract Hashtable getProperties();

	public abstract IService getResourceSession();
}

/*
 * Contract for the client side of a peer service. It is given a ClientAPI, is set up by
 * initializeClient with a broadcast node, a panel and a service descriptor, and is torn down by
 * closeClient. Data arriving for a node goes to parseData, and threadInitialized, threadClosing
 * and threadFailed report each stage of a connection thread. attachingPeerClient and
 * detachingPeerClient tell it about other PeerClient instances, and getNode exposes its tree node.
 */
package qnext.client.implement;

import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;

import qnext.client.user.PeerServiceDescriptor;
import qnext.services.api.BroadcastNode;
import qnext.services.api.ClientAPI;

public interface PeerClient
{

	public abstract DefaultMutableTreeNode getNode();

	public abstract String toString();

	public abstract String getName();

	public abstract String getIdentification();

	public abstract String getVersion();

	public abstract Dimension getMinimumSize();

	public abstract boolean requiresConnection();

	public abstract boolean requiresComponent();

	public abstract boolean isStreamable();

	/**
	 * Returns whether setup succeeded; the panel is passed in, and requiresComponent reports
	 * whether the client needs one.
	 */
	public abstract boolean initializeClient( BroadcastNode node, JPanel panel, PeerServiceDescriptor peerServiceDescriptor );

	public abstract void closeClient();

	public abstract boolean parseData( BroadcastNode node, Object data );

	public abstract void zoneActivate( boolean activate );

	public abstract void threadInitialized( BroadcastNode node, Object data );

	public abstract void threadClosing( Object data );

	public abstract void threadFailed( Object data );

	public void setAPI( ClientAPI clientapi );

	public abstract void attachingPeerClient( PeerClient peerclient );

	public abstract void detachingPeerClient( PeerClient peerclient );

	public abstract void initializeSearchCriteria();

	public abstract boolean supportsImpliedInvites();

}

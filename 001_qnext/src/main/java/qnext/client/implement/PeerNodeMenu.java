/*
 * Contract for a menu plug-in that works on nodes of the client's tree, with each node given as an
 * int. It is handed a PeerMenuAPI and has initialize and close calls. Between them it is told of
 * nodes being added, changed, removed and updated, and it handles node events, drag-and-drop and
 * commands. Per-node data and configuration strings can be read and written. Node events are
 * turned into an object by writeNodeEvent and read back by readNodeEvent, and server storage is
 * saved and restored as lists.
 */
package qnext.client.implement;

import com.zalrelix.skin.SkinRegistry;

import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JComponent;

import qnext.client.pending.PendingEvent;
import qnext.client.user.NodeEvent;
import qnext.services.api.PeerMenuAPI;

public interface PeerNodeMenu extends ActionListener
{

	public abstract void createNodeMenu( JComponent c, int node );

	/**
	 * PeerNodeAPI.accessPeerNodeAPI matches this name ignoring case and walks the menu list in
	 * order, so of two menus whose names differ only in case, the one listed first wins.
	 */
	public abstract String getName();

	public abstract void setAPI( PeerMenuAPI api );

	public abstract void initialize();

	public abstract void close();

	public abstract void nodeUpdate( int node, boolean action );

	public abstract void nodeChanged( int node );

	public abstract void nodeAdd( int node );

	public abstract void nodeRemove( int node );

	public abstract boolean eventActivated( int node, NodeEvent event );

	public abstract String getNodeData( int node );

	public abstract void setNodeData( int node, String data );

	public abstract int getDropStatus( Object o );

	public abstract void dropData( int node, Object o );

	/**
	 * Overloads ActionListener's actionPerformed with a node index and a command string.
	 */
	public abstract void actionPerformed( int node, String command );

	public abstract boolean isDefault();

	/**
	 * PeerNodeAPI.accessPeerNodeAPI returns this object for the menu it finds.
	 */
	public abstract PeerNodeAPI getPeerNodeAPI();

	public abstract void initializeSkinRegistry( SkinRegistry registry );

	public abstract String getConfigurationData( int node );

	public abstract void setConfigurationData( int node, String data );

	public abstract boolean processPendingEvent( PendingEvent event, long currentTime );

	public abstract Icon getTreeNodeImage( int node, NodeEvent event );

	public abstract String getPerformCommand( int node, NodeEvent event );

	public abstract String getEventName( int node, NodeEvent event );

	public abstract Object writeNodeEvent( int node, NodeEvent nodeevent );

	public abstract void readNodeEvent( int node, Object obj );

	public abstract ArrayList getServerStorageData();

	public abstract void restoreServerStorageData( ArrayList arraylist );

	public static final int	PARSE_PRIMARY	= 0;

	public static final int	PARSE_TERTIARY	= 1;

	public static final int	PARSE_NO	= 2;
}

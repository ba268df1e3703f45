/*
 * Contract of a live extension panel: LiveZoneManager opens, lists and closes its instances, and
 * LiveContent shows each one's component as a tab.
 */
package qnext.client.implement;

import java.util.Hashtable;

import javax.swing.JComponent;

import qnext.services.api.LiveExtensionAPI;

/**
 * A live extension: a panel of the live zone window.
 */
public interface LiveZonePanel
{

	public abstract void initialize( boolean toolbarRequired, Hashtable configuration );

	public abstract void close();

	public abstract boolean getVoiceChat();

	public abstract boolean getSearchEnabled();

	public abstract String toString();

	public abstract String getName();

	public abstract String getTitle();

	/**
	 * LiveZoneManager.getInstances matches this with equals against a non-null key, so an
	 * extension returning null is never found.
	 */
	public abstract String getIdentification();

	public abstract String getVersion();

	public abstract void setAPI( LiveExtensionAPI api );

	public abstract String getURL();

	public abstract void setNewSearchCriteria( Hashtable criteria );

	public abstract void sendActivateMessage( boolean active );

	/**
	 * LiveContent matches a tab to its extension by identity, so this has to return the same
	 * component each call.
	 */
	public abstract JComponent getZonePanel();

	public abstract void createMenu( JComponent menu );
}

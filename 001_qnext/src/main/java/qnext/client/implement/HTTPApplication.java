/*
 * Contract for a pluggable HTTP-side application. It is handed an HTTPAPI, adds its items to a
 * given menu component, restores its settings from a string through initialize and returns that
 * string through getConfigurationData. It has close and showProperties calls, and because it
 * extends ActionListener every implementation also receives Swing action events.
 */
package qnext.client.implement;

import java.awt.event.ActionListener;

import javax.swing.JComponent;

import qnext.client.http.HTTPConnect;
import qnext.services.api.HTTPAPI;

public interface HTTPApplication extends ActionListener
{
	public abstract String getName();

	public abstract String getIdentification();

	public abstract String getVersion();

	public abstract void setAPI( HTTPAPI api );

	public abstract boolean processValidationFailure( HTTPConnect connect );

	public abstract boolean isActive();

	public abstract boolean isPublic();

	public abstract void createMenu( JComponent menu );

	public abstract void initialize( String data );

	public abstract String getConfigurationData();

	public abstract void close();

	public abstract void showProperties();

}

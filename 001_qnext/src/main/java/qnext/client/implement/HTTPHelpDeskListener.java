/*
 * Callback contract that receives the account name when an account is created, removed, connected
 * or disconnected.
 */
package qnext.client.implement;

public interface HTTPHelpDeskListener
{
	public abstract void accountCreated( String accountName );

	public abstract void accountRemoved( String accountName );

	public abstract void accountConnected( String accountName );

	public abstract void accountDisconnected( String accountName );
}

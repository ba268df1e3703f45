/*
 * Contract for a help-desk service that manages accounts by name. It registers accounts,
 * optionally as temporary, checks whether an account exists, disconnects one, and attaches a
 * socket on a given port to it. It also keeps HTTPHelpDeskListener objects that are added and
 * removed through boolean-returning calls.
 */
package qnext.client.implement;

import java.net.Socket;

public interface HTTPHelpDesk
{

	public abstract int registerTemporaryAccount( String accountName, String password, boolean temporary );

	public abstract boolean accountExists( String accountName );

	public abstract boolean disconnectAccount( String accountName );

	public abstract boolean addAccountListener( HTTPHelpDeskListener listener );

	public abstract boolean removeAccountListener( HTTPHelpDeskListener listener );

	public abstract boolean isHelpDeskEnabled();

	public abstract boolean isWebAccessEnabled();

	public abstract boolean attachAccountSocket( String accountName, int port, Socket socket );

	/**
	 * The three error codes are negative and distinct, so a caller can tell apart each failure
	 * that registerTemporaryAccount reports.
	 */
	public static final int	ERROR_SERVICE_NOT_STARTED	= -1;

	public static final int	ERROR_HELPDESK_NOT_AVAILABLE	= -2;

	public static final int	ERROR_ACCOUNT_EXISTS		= -3;
}

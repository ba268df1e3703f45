/*
 * Single-method contract for handing an already open socket to a viewer.
 */
package qnext.client.implement;

import java.net.Socket;

public interface HTTPHelpDeskViewer
{
	public abstract void attachSocket( Socket socket );
}

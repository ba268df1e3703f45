package qnext.external.services.common.data.send;

import qnext.external.services.lib.command.core.CommandFactory;
import qnext.external.services.lib.command.core.Context;
import qnext.external.services.lib.util.core.dispose.Disposable;

/**
 * The context of a send request: its environment holds the data source of the connection (of the
 * type given), the node tree that is sent and the objects the sending needs; start opens the
 * SendCommand that serves the requests of the other side.
 */
public class SendRequestFactory extends Context implements Disposable {
	private final Class dataSourceType;

	public SendRequestFactory(Class dataSourceType) {
		this.dataSourceType = dataSourceType;
	}

	/**
	 * The command that serves the requests; isExternalCall tells whether they come from another
	 * machine.
	 */
	protected SendCommand createCommand(boolean isExternalCall) {
		return new SendCommand(this, dataSourceType, isExternalCall);
	}

	protected CommandFactory createHandler() {
		return createCommand(false);
	}

	/**
	 * Stops the command and disconnects the components.
	 */
	public void destroy() {
		stop();
		getBinding().destroy();
	}
}

package qnext.external.services.lib.app.lifecycle;

import qnext.external.services.lib.command.core.Context;
import qnext.external.services.lib.command.core.Dispatcher;
import qnext.external.services.lib.command.core.RequestBuilder;
import qnext.external.services.lib.util.core.dispose.Disposable;

/**
 * Runs a part of the program through creation, start, stop and destruction, in the context
 * (environment) it is given, with the binder and the command router its components share.
 */
public interface Lifecycle extends Disposable {
	/**
	 * Creates the part on the first call and starts it; a started part is stopped and started
	 * again.
	 */
	public void start();

	public void stop();

	public LifecycleState getState();

	public Context getContext();

	public void setContext(Context context);

	/** The environment of the context: the objects its components look up by type. */
	public RequestBuilder getRequestBuilder();

	public CommandBinder getBinder();

	public Dispatcher getCommandRouter();

	/** The lock the part's components share. */
	public Object getLock();
}

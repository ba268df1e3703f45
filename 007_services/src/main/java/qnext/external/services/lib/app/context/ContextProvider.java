package qnext.external.services.lib.app.context;

import qnext.external.services.lib.command.core.Context;

/**
 * A view that gives the context (the environment of its commands) it runs in.
 */
public interface ContextProvider {
	public Context getContext();
}

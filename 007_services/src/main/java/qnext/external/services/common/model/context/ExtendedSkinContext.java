package qnext.external.services.common.model.context;

import qnext.external.services.lib.command.core.Context;

/**
 * A skin context that also gives the context (the environment of its commands) of its view.
 */
public interface ExtendedSkinContext
{
	public Context getContext();
}

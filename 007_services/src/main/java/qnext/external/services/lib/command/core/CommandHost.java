package qnext.external.services.lib.command.core;

/**
 * An object that runs commands in a Context.
 */
public interface CommandHost {
	public Context getContext();

	public void setContext(Context context);
}

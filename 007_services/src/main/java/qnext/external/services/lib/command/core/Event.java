package qnext.external.services.lib.command.core;

/**
 * A unit of work that a Dispatcher routes: it creates, once, the command that does the work and
 * runs in the context that its chain shares.
 */
public abstract class Event implements CommandHost {
	private Context context;
	private CommandFactory commandFactory;

	/**
	 * Creates the command of this event; called once, on the first getCommandFactory.
	 */
	protected abstract CommandFactory createHandler();

	public synchronized CommandFactory getCommandFactory() {
		if (null == commandFactory) {
			commandFactory = createHandler();
		}
		return commandFactory;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}
}

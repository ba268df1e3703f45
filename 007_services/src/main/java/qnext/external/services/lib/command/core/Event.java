package qnext.external.services.lib.command.core;

import qnext.external.services.lib.app.lifecycle.CommandBinder;

/**
 * A unit of work that a Dispatcher routes: it creates, once, the command that does the work and
 * runs in the context that its chain shares.
 */
public abstract class Event implements CommandHost {
	private Context context;
	private CommandFactory commandFactory;
	private CommandBinder binder;
	private Dispatcher commandRouter;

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

	/**
	 * The context set on this event; lacking one, the context of its binder (the part it was
	 * given to).
	 */
	public synchronized Context getContext() {
		if (null == context && null != binder) {
			return binder.getContext();
		}
		return context;
	}

	/** The context, under the name the view components read it by. */
	public Context getAppContext() {
		return getContext();
	}

	/** The environment of the context. */
	public RequestBuilder getComponents() {
		return getContext().getBuilder();
	}

	/**
	 * The binder that connects this event's components with the rest of its part.
	 */
	public synchronized void setBinder(CommandBinder binder) {
		this.binder = binder;
	}

	public synchronized CommandBinder getBinder() {
		return binder;
	}

	public void setBinding(Binding binding) {
		setBinder((CommandBinder) binding);
	}

	public CommandBinder getBinding() {
		return getBinder();
	}

	/** The binder, as the registry of the components. */
	public ComponentRegistry getRegistry() {
		return getBinder();
	}

	/**
	 * Takes the registry (a CommandBinder) of another event of the same part.
	 */
	public void setRegistry(ComponentRegistry registry) {
		setBinder((CommandBinder) registry);
	}

	/** The binder, as the host of the tasks. */
	public TaskHost getHost() {
		return getBinder();
	}

	/**
	 * The dispatcher that routes the commands of the part.
	 */
	public synchronized void setCommandRouter(Dispatcher commandRouter) {
		this.commandRouter = commandRouter;
	}

	public synchronized Dispatcher getCommandRouter() {
		return commandRouter;
	}

	public synchronized void setContext(Context context) {
		this.context = context;
	}
}
